/*
 * Consumes every change of every pointer event in an endless loop, which ends only when its
 * coroutine is cancelled.
 */
package com.telbevio.companion.ui.auth

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.consumeEventsAwait() {
    while (true) {
        val event = awaitPointerEvent()
        event.changes.forEach { it.consume() }
    }
}
