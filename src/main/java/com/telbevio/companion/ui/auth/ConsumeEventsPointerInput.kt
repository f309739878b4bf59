/*
 * Runs consumeEventsAwait inside awaitPointerEventScope so a pointerInput block can consume all
 * pointer events.
 */
package com.telbevio.companion.ui.auth

import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.consumeEventsPointerInput() {
    awaitPointerEventScope {
        consumeEventsAwait()
    }
}
