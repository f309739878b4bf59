/*
 * Holds one chart response decoded with kotlinx.serialization; every property has a default, so
 * absent JSON keys become zero, null or empty collections rather than decoding errors.
 */
package com.telbevio.companion.data.api

import com.telbevio.companion.ui.chart.ChartMarkerGroup
import kotlinx.serialization.Serializable

/**
 * With no SerialName annotations, each property name, such as last_price, is the exact JSON key,
 * so renaming a property changes the expected payload.
 */
@Serializable
data class ChartPayloadDto(
    val pair: String? = null,
    val t0: Long = 0,
    val dt: List<Long> = emptyList(),
    val p: List<Double> = emptyList(),
    val m: List<List<Double>> = emptyList(),
    val lv: Map<String, Double> = emptyMap(),
    val blk: Map<String, Double> = emptyMap(),
    val ci: Int = 0,
    val last_price: Double? = null,
    val generated_at: Long = 0,
    val history_id: String? = null,
    val marker_groups: List<ChartMarkerGroup> = emptyList(),
    val marker_revision: Long = 0,
    val marker_window_start: Long? = null,
    val marker_window_end: Long? = null,
)
