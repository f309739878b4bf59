package com.telbevio.companion.ui.screens

import com.telbevio.companion.ui.chart.ChartMarker
import com.telbevio.companion.ui.chart.ChartMarkerGroup

/**
 * Выбранная группа графика: группа, id прогона, её отметки и признак [model].
 */
internal data class SelectedChartGroup(
    val group: ChartMarkerGroup,
    val runId: String?,
    val markers: List<ChartMarker>,
    val model: Boolean,
)
