/*
 * Stores a login and password for automatic sign-in in EncryptedSharedPreferences, protected by an
 * AES256-GCM master key. Every call opens the store again through prefs. If that fails, reads fall
 * back to defaults or null and writes do nothing. Only save sets the enabled flag. load returns
 * the pair only when that flag is set and both strings are non-empty. forget wipes every key,
 * while forgetPassword drops just the password, so savedLogin still returns the login.
 */
package com.telbevio.companion.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Сохранённые логин/пароль для автовхода — в зашифрованном хранилище Android
 * (EncryptedSharedPreferences, мастер-ключ AES256-GCM).
 *
 * Флаг [isEnabled] ставится только в [save].
 */
object SavedCredentials {

    private const val FILE = "telbevio_credentials"
    private const val KEY_LOGIN = "login"
    private const val KEY_PASSWORD = "password"
    private const val KEY_ENABLED = "enabled"

    /**
     * Built anew on each call. Any exception from key creation or opening the file is logged and
     * turned into null, so callers must cope with a missing store.
     */
    private fun prefs(context: Context): SharedPreferences? = runCatching {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            FILE,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }.onFailure {
        // Хранилище недоступно — работаем без сохранённых данных.
        Log.w("TelbeVio", "Шифрованное хранилище недоступно: ${it.message}")
    }.getOrNull()

    fun isEnabled(context: Context): Boolean =
        prefs(context)?.getBoolean(KEY_ENABLED, false) ?: false

    fun savedLogin(context: Context): String =
        prefs(context)?.getString(KEY_LOGIN, "") ?: ""

    fun save(context: Context, login: String, password: String) {
        // All three keys go into one edit with apply, so they change together in memory while the
        // disk write happens asynchronously.
        prefs(context)?.edit()
            ?.putString(KEY_LOGIN, login)
            ?.putString(KEY_PASSWORD, password)
            ?.putBoolean(KEY_ENABLED, true)
            ?.apply()
    }

    fun forget(context: Context) {
        prefs(context)?.edit()?.clear()?.apply()
    }

    /** Оставить логин, стереть пароль. */
    fun forgetPassword(context: Context) {
        // The enabled flag stays set, but load then returns null because the password lookup
        // yields null.
        prefs(context)?.edit()?.remove(KEY_PASSWORD)?.apply()
    }

    /** Вернёт (логин, пароль), если автовход включён и данные сохранены. */
    fun load(context: Context): Pair<String, String>? {
        val p = prefs(context) ?: return null
        if (!p.getBoolean(KEY_ENABLED, false)) return null
        // Null means the key was never written. An empty string saved through save passes here and
        // is rejected by the next check.
        val login = p.getString(KEY_LOGIN, null) ?: return null
        val password = p.getString(KEY_PASSWORD, null) ?: return null
        if (login.isEmpty() || password.isEmpty()) return null
        return login to password
    }
}
