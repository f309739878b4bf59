package com.telbevio.companion.data.session

import android.content.Context

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import com.telbevio.companion.data.ScreenCache

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Top-level delegate, so the process keeps one DataStore for the "session" file.
 */
private val Context.dataStore by preferencesDataStore(name = "session")

/**
 * Сессия пользователя в DataStore-Preferences: токен, логин, сроки
 * действия, флаг биометрии и сервер, под которым выдан токен.
 */
class SessionStore(private val context: Context) {

  private val KEY_TOKEN = stringPreferencesKey("token")
  private val KEY_EXPIRES = stringPreferencesKey("expires_at")
  private val KEY_SUB_EXPIRES = stringPreferencesKey("sub_expires_at")
  private val KEY_BIOMETRIC = booleanPreferencesKey("biometric_enabled")
  /** URL сервера, под которым выдан текущий token. */
  private val KEY_TOKEN_SERVER = stringPreferencesKey("token_server")

  val tokenFlow: Flow<String?> =
      context.dataStore.data.map { it[KEY_TOKEN] }

  /** Логин аутентифицированного юзера. */
  private val KEY_LOGIN = stringPreferencesKey("login")
  val loginFlow: Flow<String?> =
      context.dataStore.data.map { it[KEY_LOGIN] }

  /** Дата окончания подписки юзера (sub_expires_at). */
  val subscriptionExpiresFlow: Flow<String?> =
      context.dataStore.data.map { it[KEY_SUB_EXPIRES] }

  /** Пользователь включил биометрию; по умолчанию false. */
  val biometricEnabledFlow: Flow<Boolean> =
      context.dataStore.data.map { it[KEY_BIOMETRIC] ?: false }

  suspend fun setBiometricEnabled(enabled: Boolean) {
    context.dataStore.edit { it[KEY_BIOMETRIC] = enabled }
  }

  /** Возвращает сохранённый статус одной `.first()` — используется,
   *  когда UI не держит Flow. */
  suspend fun isBiometricEnabled(): Boolean =
      context.dataStore.data.map { it[KEY_BIOMETRIC] ?: false }.first()

  suspend fun save(
      token: String,
      login: String,
      expiresAt: String,
      subscriptionExpiresAt: String?,
      tokenServer: String = "",
  ) {
    // All fields are written in one edit, so the flows never see a half-saved session.
    context.dataStore.edit {
      it[KEY_TOKEN] = token
      // An empty tokenServer leaves the previously stored server untouched, so it may still name
      // the server of an earlier token.
      if (tokenServer.isNotEmpty()) it[KEY_TOKEN_SERVER] = tokenServer
      it[KEY_LOGIN] = login
      it[KEY_EXPIRES] = expiresAt
      // Removing on null keeps a previous login's subscription date from outliving it.
      if (subscriptionExpiresAt != null) {
        it[KEY_SUB_EXPIRES] = subscriptionExpiresAt
      } else {
        it.remove(KEY_SUB_EXPIRES)
      }
    }
  }

  /** Обновление подписки в уже-сохранённой сессии (без перелогина).
   *  null удаляет сохранённую дату. */
  suspend fun updateSubscription(subscriptionExpiresAt: String?) {
    context.dataStore.edit {
      if (subscriptionExpiresAt != null) {
        it[KEY_SUB_EXPIRES] = subscriptionExpiresAt
      } else {
        it.remove(KEY_SUB_EXPIRES)
      }
    }
  }

  /** URL сервера, под которым выдан текущий token. Пусто — если
   *  сервер не сохранён. */
  suspend fun tokenServer(): String =
      context.dataStore.data.map { it[KEY_TOKEN_SERVER] }.first() ?: ""

  /** Проверяет, выдан ли сохранённый token под [currentServer]. Если
   *  есть непустой токен, выданный под другой сервер, сессия стирается
   *  целиком. Возвращает `true`, если сессию пришлось сбросить. */
  suspend fun dropIfForeignServer(currentServer: String): Boolean {
    // One snapshot, so the token and its server are read from the same state.
    val stored = context.dataStore.data.first()
    // A missing or empty token means there is no session to drop, so nothing is cleared.
    if ((stored[KEY_TOKEN] ?: return false).isEmpty()) return false
    // A token saved without a server counts as issued under "", so it survives only when
    // currentServer is also empty.
    val savedServer = stored[KEY_TOKEN_SERVER] ?: ""
    if (savedServer == currentServer) return false
    clear()
    return true
  }

  suspend fun clear() {
    ScreenCache.clear(context)
    context.dataStore.edit { prefs ->
      // Стираем всю сессию, но флаг биометрии сохраняем.
      val biometricWas = prefs[KEY_BIOMETRIC]
      prefs.clear()
      // The flag is restored only if it was set; an unset flag stays unset and reads as false.
      if (biometricWas != null) {
        prefs[KEY_BIOMETRIC] = biometricWas
      }
    }
  }
}
