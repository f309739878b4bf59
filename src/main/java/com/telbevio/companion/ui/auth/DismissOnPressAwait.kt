/*
 * Calls onDismiss for each event where any pointer is pressed, then consumes that event's changes;
 * events with no pressed pointer stay unconsumed.
 */
package com.telbevio.companion.ui.auth

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.dismissOnPressAwait(onDismiss: () -> Unit) {
    while (true) {
        val event = awaitPointerEvent()
        // A held pointer stays pressed through move events, so one gesture can call onDismiss many
        // times.
        if (event.changes.any { it.pressed }) {
            onDismiss()
            event.changes.forEach { it.consume() }
        }
    }
}
