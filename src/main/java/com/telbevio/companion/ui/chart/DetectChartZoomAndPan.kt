/*
 * Handles one pointer gesture on the chart: a pinch changes the visible span, and a horizontal
 * drag shifts the visible end time. The view lives in the caller's shared states. A null endMs
 * stands for the newest sample time, spanMs is the visible width in milliseconds, and
 * gestureFullSpan caps how far the chart can zoom out. While comparing is set, every event is
 * consumed and ignored. The loop returns once no pointer is pressed.
 */
package com.telbevio.companion.ui.chart

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.math.abs
import kotlin.math.max

internal suspend fun AwaitPointerEventScope.detectChartZoomAndPan(
    comparing: MutableState<Boolean>,
    endMs: MutableState<Long?>,
    gestureData: State<ChartData>,
    fullRangeSelected: MutableState<Boolean>,
    spanMs: MutableLongState,
    gestureFullSpan: State<Long>,
) {
    // requireUnconsumed = false lets the gesture start even when another handler already consumed
    // the down event.
    awaitFirstDown(requireUnconsumed = false)
    var gesture: Boolean? = null
    var accX = 0f
    var accY = 0f
    // maxPointers only grows, so once a second finger lands the gesture stays multi-touch even
    // after that finger lifts.
    var maxPointers = 1
    while (true) {
        val ev = awaitPointerEvent()
        val pressed = ev.changes.count { it.pressed }
        if (pressed == 0) break
        if (comparing.value) {
            ev.changes.forEach { it.consume() }
            continue
        }
        maxPointers = max(maxPointers, pressed)
        val zoom = ev.calculateZoom()
        val panBy = ev.calculatePan()
        val centroid = ev.calculateCentroid(useCurrent = true)
        val multi = maxPointers >= 2
        if (multi) gesture = true
        // A single pointer claims the gesture only once it travels mostly horizontally past the slop.
        if (gesture == null) {
            accX += panBy.x
            accY += panBy.y
            val travel = max(abs(accX), abs(accY))
            if (travel > 12f) {
                // For example, accX 10 and accY -5 give a travel of 10, so the gesture is still
                // undecided. At accX 14 it becomes true. A mostly vertical move sets false, which
                // leaves events unconsumed unless a second pointer arrives.
                gesture = abs(accX) > abs(accY)
            }
        }
        if (gesture == true) {
            val chartWidth = size.width.toFloat().coerceAtLeast(1f)
            val currentEnd = endMs.value ?: gestureData.value.times.last()
            if (zoom != 1f && multi) {
                fullRangeSelected.value = false
                // Zooms about the centroid. For example, with span 60000, end 100000 and the
                // centroid at mid-width, centerMs is 70000. A zoom of 2 gives a new span of 30000
                // and a fraction of 0.5, so the end becomes 85000 and the time under the fingers
                // stays put.
                val centerMs =
                    currentEnd - (spanMs.longValue * (1f - centroid.x / chartWidth)).toLong()
                val desired = (spanMs.longValue / zoom).toLong()
                val newSpan =
                    desired.coerceIn(minOf(1_000L, gestureFullSpan.value), gestureFullSpan.value)
                val fraction = (currentEnd - centerMs).toDouble() / spanMs.longValue
                endMs.value = centerMs + (newSpan * fraction).toLong()
                spanMs.longValue = newSpan
            }
            if (panBy.x != 0f) {
                fullRangeSelected.value = false
                // A positive x pan moves the end earlier, and dragging across the full chart width
                // shifts it by exactly one span.
                val dragMs = (spanMs.longValue * (panBy.x / chartWidth)).toLong()
                endMs.value = (endMs.value ?: gestureData.value.times.last()) - dragMs
            }

            // Snap back to following the latest sample when close to it, otherwise keep a full span in view.
            val latest = gestureData.value.times.last()
            val earliest = gestureData.value.times.first()
            val safeEnd = endMs.value ?: latest
            // Within 2% of the span of the latest sample the view follows it again. For a span of
            // 60000 that margin is 1200 ms.
            if (safeEnd >= latest - spanMs.longValue / 50) {
                endMs.value = null
            } else {
                // Keeps the window from starting before the earliest sample.
                endMs.value = safeEnd.coerceAtLeast(earliest + spanMs.longValue)
            }
            ev.changes.forEach { it.consume() }
        }
    }
}
