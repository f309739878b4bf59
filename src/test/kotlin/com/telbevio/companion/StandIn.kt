package com.telbevio.companion

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.telbevio.companion.data.ApiResult
import com.telbevio.companion.data.ServerAddress
import com.telbevio.companion.data.ServerKind
import com.telbevio.companion.data.api.MobileApi
import com.telbevio.companion.data.api.RegisterRequest
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.runBlocking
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

    /**
     * The app's client with each reply handed to the main looper, where Retrofit's replies reach the
     * app's coroutines on a device (Dispatchers.Main). The compose test rule resumes effects on the
     * thread that answered (OkHttp's), where a state write races the composition and can be lost.
     */
    private fun repliesOnMain(api: MobileApi): MobileApi =
        Proxy.newProxyInstance(MobileApi::class.java.classLoader, arrayOf(MobileApi::class.java)) { _, method, args ->
            @Suppress("UNCHECKED_CAST")
            val caller = args?.lastOrNull() as? Continuation<Any?>
            // A dispatcher (runBlocking's, Dispatchers.Main's) brings the reply to its own thread.
            val handed = caller?.takeIf { it.context[ContinuationInterceptor] !is CoroutineDispatcher }?.let {
                object : Continuation<Any?> {
                    override val context = it.context
                    override fun resumeWith(result: Result<Any?>) {
                        Handler(Looper.getMainLooper()).post { it.resumeWith(result) }
                    }
                }
            }
            try {
                method.invoke(api, *(args ?: emptyArray()).also { a -> if (handed != null) a[a.size - 1] = handed })
            } catch (e: InvocationTargetException) {
                throw e.targetException
            }
        } as MobileApi

    /** Writes the server setting and rebuilds the app's client on it. */
    fun pointApp(context: Context = app): TelbeVioApp = runBlocking {
        FakeAndroidKeyStore.install()
        // FileProvider keeps its paths per authority for the process, and each test's app has its
        // own cache directory.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
        ServerAddress.choose(context, ServerKind.CUSTOM, url)
        (context.applicationContext as TelbeVioApp).also {
            it.rebuildApi()
            TelbeVioApp::class.java.getDeclaredField("apiCache").apply { isAccessible = true }.set(it, repliesOnMain(it.api))
        }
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
