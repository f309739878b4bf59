/*
 * Sets up crash capture at startup, sends any crash saved on a previous run, and holds one shared
 * API client plus repositories built on it. The getters check their volatile cache, then check
 * again under a lock on the app instance before creating anything. Clearing the caches makes the
 * next access rebuild everything against the current server address.
 */
package com.telbevio.companion

import android.app.Application
import android.util.Log
import com.telbevio.companion.data.AuthRepository
import com.telbevio.companion.data.BotRepository
import com.telbevio.companion.data.ServerAddress
import com.telbevio.companion.data.SessionHealth
import com.telbevio.companion.data.api.ApiClient
import com.telbevio.companion.data.api.MobileApi
import com.telbevio.companion.data.session.SessionStore
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first

class TelbeVioApp : Application() {

    val sessionStore: SessionStore by lazy { SessionStore(this) }

    override fun onCreate() {
        super.onCreate()
        // The handler is installed before the saved report is sent, so a crash while sending is
        // also written to the file.
        CrashLog.install(this)
        CrashLog.sendPending(this)
    }

    @Volatile private var apiCache: MobileApi? = null
    @Volatile private var authRepoCache: AuthRepository? = null
    @Volatile private var botRepoCache: BotRepository? = null

    /** Единый ApiClient на всё приложение, создаётся лениво. */
    val api: MobileApi
        get() = apiCache ?: synchronized(this) {
            // The second check inside the lock stops two threads that both saw null from creating
            // two clients.
            apiCache ?: ApiClient.create(
                sessionStore,
                ServerAddress.current(this),
                this,
            ).also { apiCache = it }
        }

    /**
     * Пересобрать ApiClient + репозитории, сбросив кэш [SessionHealth].
     */
    fun rebuildApi() {
        synchronized(this) {
            // All three caches are cleared together so the repositories are rebuilt around the new
            // client instead of keeping the old one.
            apiCache = null
            authRepoCache = null
            botRepoCache = null
        }
        SessionHealth.reset()
    }

    /**
     * Скачать файл по id из /api/mobile/support/file/{id}.
     * Возвращает байты или null при ошибке. Блокирующий вызов.
     */
    @Throws(IOException::class)
    fun downloadSupportFile(id: String): ByteArray? {
        val base = ServerAddress.current(this).trimEnd('/')
        // If the token cannot be read, the empty string means no Authorization header is sent.
        val token = runCatching { runBlocking { sessionStore.tokenFlow.first() } }.getOrNull().orEmpty()
        val conn = (URL("$base/api/mobile/support/file/$id").openConnection()) as HttpURLConnection
        return try {
            conn.connectTimeout = 15000; conn.readTimeout = 30000
            if (token.isNotEmpty()) conn.setRequestProperty("Authorization", "Bearer $token")
            // Any status other than 200 returns null, and so does any exception thrown here.
            if (conn.responseCode == 200) conn.inputStream.use { it.readBytes() } else null
        } catch (_: Exception) { null } finally { runCatching { conn.disconnect() } }
    }

    /** Сбросить сессию, если она выдана другим сервером. */
    fun dropForeignSession() {
        val current = ServerAddress.current(this)
        // Runs on the IO dispatcher, and any failure is ignored.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val dropped = sessionStore.dropIfForeignServer(current)
                if (dropped) Log.i("TelbeVio", "Сессия сброшена: выдана другим сервером")
            } catch (_: Throwable) { }
        }
    }

    val authRepository: AuthRepository
        get() = authRepoCache ?: synchronized(this) {
            // Built through the api getter, so after rebuildApi it uses the fresh client.
            authRepoCache ?: AuthRepository(api, sessionStore).also { authRepoCache = it }
        }

    val botRepository: BotRepository
        get() = botRepoCache ?: synchronized(this) {
            botRepoCache ?: BotRepository(api).also { botRepoCache = it }
        }
}
