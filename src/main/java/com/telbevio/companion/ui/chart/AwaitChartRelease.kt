/*
 * Waits for the press on the chart to end or be cancelled, then always clears the comparing flag
 * and reports false to any registered callback.
 */
package com.telbevio.companion.ui.chart

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal suspend fun PressGestureScope.awaitChartRelease(
    comparing: MutableState<Boolean>,
    compareCallback: State<((Boolean) -> Unit)?>,
) {
    try {
        tryAwaitRelease()
    } finally {
        comparing.value = false
        compareCallback.value?.invoke(false)
    }
}
