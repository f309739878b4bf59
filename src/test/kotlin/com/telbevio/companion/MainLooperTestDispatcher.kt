@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE") // TestDispatcher's constructor and registerEvent are internal

package com.telbevio.companion

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.test.TestDispatcher

/**
 * An effect dispatcher for the compose test rule that keeps the app's effects on the main thread,
 * as a device's AndroidUiDispatcher does: a coroutine resumed on another thread (at the end of a
 * withContext(Dispatchers.IO), a DataStore write) goes on through the main looper; on the main
 * thread it runs at once, like the rule's own unconfined dispatcher, and a yield waits for the
 * test scheduler, like a standard test dispatcher. A timeout (withTimeout) runs on the wall clock,
 * as on a device: the test clock, moved a frame at a time while an animation runs, would end it long
 * before a network reply comes.
 */
class MainLooperTestDispatcher : TestDispatcher() {
    override val scheduler = TestCoroutineScheduler()

    override fun isDispatchNeeded(context: CoroutineContext) = !Looper.getMainLooper().isCurrentThread

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        if (isDispatchNeeded(context)) Handler(Looper.getMainLooper()).post(block)
        else scheduler.registerEvent(this, 0, block, context) { false }
    }

    override fun invokeOnTimeout(timeMillis: Long, block: Runnable, context: CoroutineContext): DisposableHandle =
        timeouts.schedule(block, timeMillis, TimeUnit.MILLISECONDS).let { DisposableHandle { it.cancel(false) } }

    private companion object {
        val timeouts: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { Thread(it).apply { isDaemon = true } }
    }
}
