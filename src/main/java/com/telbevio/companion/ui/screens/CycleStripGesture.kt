/*
 * Reads one pointer gesture in two phases: a wait of up to longPressMs, then a hold loop. The
 * shared holding state turns on only if that wait times out with no lift and no move beyond slop,
 * and pscOn is true. Each normal exit from the hold loop sets holding back to false.
 */
package com.telbevio.companion.ui.screens

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange

// A tap or a drag within the long-press window ends the gesture; otherwise
// "holding" stays on until release or a horizontal move beyond the slop.
internal suspend fun AwaitPointerEventScope.cycleStripGesture(
    longPressMs: Long,
    pscOn: Boolean,
    slop: Float,
    holding: MutableState<Boolean>
) {
    // With requireUnconsumed = false, the gesture starts even if another handler already consumed
    // the down event.
    val down = awaitFirstDown(
        requireUnconsumed = false
    )
    var move = false
    var up: PointerInputChange? = null
    // After longPressMs the block returns null with neither flag set, which means a long press.
    withTimeoutOrNull(longPressMs) {
        while (true) {
            val event = awaitPointerEvent()
            val p = event.changes.firstOrNull() ?: return@withTimeoutOrNull
            val dx = kotlin.math.abs(p.position.x - down.position.x)
            val dy = kotlin.math.abs(p.position.y - down.position.y)
            // Either axis counts here, so a 20 px vertical drag with slop 10 ends the gesture.
            if (dx > slop || dy > slop) {
                move = true
                return@withTimeoutOrNull
            }
            if (!p.pressed) {
                up = p
                return@withTimeoutOrNull
            }
        }
    }
    // The local val lets up smart-cast to non-null.
    val u = up
    if (u != null) {
        u.consume()
        return
    }
    if (move) return
    if (pscOn) {
        holding.value = true
    }
    while (true) {
        val event = awaitPointerEvent()
        val p = event.changes.firstOrNull()
        if (p == null) {
            holding.value = false
            return
        }
        if (!p.pressed) {
            p.consume()
            break
        }
        val dx = kotlin.math.abs(p.position.x - down.position.x)
        // Only horizontal distance ends the hold, so vertical drift keeps it on.
        if (dx > slop) break
    }
    holding.value = false
}
