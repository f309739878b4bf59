package com.telbevio.companion.ui.chart

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.text.TextLayoutResult

/**
 * Pre-laid-out badge for one [ChartMarkerGroup].
 */
internal data class GroupBadge(
    val group: ChartMarkerGroup,
    val bounds: Rect,
    val label: TextLayoutResult,
)
