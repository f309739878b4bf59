/*
 * Endlessly reads pointer events and, while the crosshair is shown, moves it to the first
 * pointer's position whenever it is pressed.
 */
package com.telbevio.companion.ui.chart

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.awaitCrosshairEvents(crosshair: MutableState<Offset?>) {
    while (true) {
        val event = awaitPointerEvent()
        // Null means hidden, so this loop never makes the crosshair appear.
        if (crosshair.value != null) {
            val change = event.changes.firstOrNull() ?: continue
            if (change.pressed) crosshair.value = change.position
        }
    }
}
