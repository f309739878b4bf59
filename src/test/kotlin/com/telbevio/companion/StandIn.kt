package com.telbevio.companion

import android.content.Context
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.telbevio.companion.data.ApiResult
import com.telbevio.companion.data.BotRepository
import com.telbevio.companion.data.ServerAddress
import com.telbevio.companion.data.ServerKind
import com.telbevio.companion.data.api.RegisterRequest
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowLooper
import stub.StubServer

/**
 * The stand-in server (stubs/server) for tests: started once, on a free loopback port, and reached
 * by the app through its own server setting (ServerAddress, kind CUSTOM).
 */
object StandIn {
    const val ADMIN = "admin"
    const val ADMIN_PASSWORD = "admin-secret"

    val server: StubServer by lazy { StubServer.start(0, ADMIN, ADMIN_PASSWORD) }
    val url: String get() = "http://127.0.0.1:${server.port()}/"

    private val users = AtomicInteger()

    val app: TelbeVioApp get() = ApplicationProvider.getApplicationContext()

    /** Writes the server setting and rebuilds the app's client on it. */
    fun pointApp(context: Context = app): TelbeVioApp = runBlocking {
        FakeAndroidKeyStore.install()
        // FileProvider keeps its paths per authority for the process, and each test's app has its
        // own cache directory.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
        ServerAddress.choose(context, ServerKind.CUSTOM, url)
        (context.applicationContext as TelbeVioApp).also { it.rebuildApi() }
    }

    /**
     * Closes the app that a test started and runs the main looper, so that its last writes reach
     * Compose before the test ends: a notice left queued is dropped at teardown, and Compose would
     * then miss every later write (the class's next tests never get idle).
     */
    fun close(scenario: ActivityScenario<*>?) {
        scenario?.close()
        ShadowLooper.idleMainLooper()
    }

    /** The session id of the user's [pair], asked of the stand-in up to [tries] times while it creates the pair. */
    fun sessionId(repo: BotRepository, pair: String, tries: Int): String = runBlocking {
        var id: String? = null
        repeat(tries) { if (id == null) id = (repo.sessions() as ApiResult.Success).data.firstOrNull { it.pair == pair }?.session_id }
        id!!
    }

    /** A new account on the stand-in, registered through the app's AuthRepository (which logs in). */
    fun newUser(prefix: String = "user"): Pair<String, String> = runBlocking {
        val login = "$prefix${users.incrementAndGet()}"
        val password = "pass-$login"
        val r = pointApp().authRepository.register(RegisterRequest(login, password, "", ""))
        check(r is ApiResult.Success) { "register failed: $r" }
        login to password
    }
}
