package com.telbevio.companion.ui.chart

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Aggregated bucket of chart markers, shown as a single badge instead of
 * the individual markers it covers.
 */
@Serializable
data class ChartMarkerGroup(
    val start: Long,
    val end: Long,
    val low: Double,
    val high: Double,
    val count: Int,
    val buys: Int,
    val sells: Int,
    val stops: Int,
    val psc: Int = 0,
    val improved: Int = 0,
    @SerialName("anchor_time") val anchorTime: Long? = null,
    @SerialName("anchor_price") val anchorPrice: Double? = null,
)
