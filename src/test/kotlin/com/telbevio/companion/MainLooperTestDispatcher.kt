@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE") // TestDispatcher's constructor and registerEvent are internal

package com.telbevio.companion

import android.os.Handler
import android.os.Looper
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.test.TestDispatcher

/**
 * An effect dispatcher for the compose test rule that keeps the app's effects on the main thread,
 * as a device's AndroidUiDispatcher does: a coroutine resumed on another thread (at the end of a
 * withContext(Dispatchers.IO), a DataStore write) goes on through the main looper; on the main
 * thread it runs at once, like the rule's own unconfined dispatcher, and a yield waits for the
 * test scheduler, like a standard test dispatcher.
 */
class MainLooperTestDispatcher : TestDispatcher() {
    override val scheduler = TestCoroutineScheduler()

    override fun isDispatchNeeded(context: CoroutineContext) = !Looper.getMainLooper().isCurrentThread

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        if (isDispatchNeeded(context)) Handler(Looper.getMainLooper()).post(block)
        else scheduler.registerEvent(this, 0, block, context) { false }
    }
}
