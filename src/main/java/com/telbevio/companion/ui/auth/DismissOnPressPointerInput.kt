/*
 * Runs dismissOnPressAwait inside awaitPointerEventScope so a pointerInput block can call
 * onDismiss on presses.
 */
package com.telbevio.companion.ui.auth

import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.dismissOnPressPointerInput(onDismiss: () -> Unit) {
    awaitPointerEventScope {
        dismissOnPressAwait(onDismiss)
    }
}
