package com.telbevio.companion.ui.screens

import com.telbevio.companion.ui.chart.ChartMarker
import com.telbevio.companion.ui.chart.ChartMarkerGroup

/**
 * Pasirinktos grafiko grupės įvestis: grupė, paleidimo id, jos žymės ir [model] požymis.
 */
internal data class SelectedChartGroup(
    val group: ChartMarkerGroup,
    val runId: String?,
    val markers: List<ChartMarker>,
    val model: Boolean,
)
