package com.telbevio.companion.ui.screens

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.gapChartGesture(n: Int, onScrub: (Int) -> Unit) {
    // wait for the first finger down — bail if the first event has no pressed pointer
    val down = awaitPointerEvent().changes.firstOrNull { it.pressed } ?: return
    reportScrub(this, n, onScrub, down.position.x)
    // Consuming the touch keeps parent handlers from also reacting to it.
    down.consume()
    // follow every event while any pointer stays pressed
    var event = awaitPointerEvent()
    while (true) {
        val active = event.changes
            .firstOrNull { it.pressed } ?: break
        reportScrub(this, n, onScrub, active.position.x)
        active.consume()
        event = awaitPointerEvent()
    }
    // -1 tells the caller that the scrub ended because every pointer lifted.
    onScrub(-1)
}

private fun reportScrub(
    scope: AwaitPointerEventScope,
    n: Int,
    onScrub: (Int) -> Unit,
    x: Float,
) {
    // Skips until the area has a positive width, so x is never divided by zero.
    val w = scope.size.width.toFloat().takeIf { it > 0f } ?: return
    // fewer than two points leave nothing to scrub between
    if (n <= 1) return
    // Width 200, n 5, x 150 gives 150/200×4 = 3; touches past either edge are clamped to 0 or n−1.
    val idx = (x / w * (n - 1)).toInt().coerceIn(0, n - 1)
    onScrub(idx)
}
