package com.telbevio.companion.ui.auth

import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Ends only by cancellation or by an exception thrown from onDismiss.
 */
internal suspend fun PointerInputScope.dismissOnPressPointerInputNested(onDismiss: () -> Unit) {
    awaitPointerEventScope {
        dismissOnPressAwaitNested(onDismiss)
    }
}
