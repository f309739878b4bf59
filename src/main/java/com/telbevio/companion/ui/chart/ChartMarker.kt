/*
 * Describes one chart marker of a given type at a time and price, plus optional numeric details.
 */
package com.telbevio.companion.ui.chart

data class ChartMarker(
    val time: Long,
    val price: Double,
    val type: MarkerType,
    val improvementPct: Double? = null,
    val sequence: Int? = null,
    val quantity: Double? = null,
    val amount: Double? = null,
    val profit: Double? = null,
)
