package com.telbevio.companion.ui.auth

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.dismissOnPressAwaitNested(onDismiss: () -> Unit) {
    while (true) {
        val event = awaitPointerEvent()
        if (event.changes.any { it.pressed }) {
            onDismiss()
            // If onDismiss throws, the loop ends and the press is left unconsumed.
            event.changes.forEach { it.consume() }
        }
    }
}
