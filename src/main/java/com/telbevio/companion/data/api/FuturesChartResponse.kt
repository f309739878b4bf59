/*
 * Chart payload needing only interval_minutes; missing fields give no candles, stale true, blank
 * note.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class FuturesChartResponse(
    val interval_minutes: Int,
    val candles: List<FuturesCandle> = emptyList(),
    val as_of: Long? = null,
    val stale: Boolean = true,
    val note: String = "",
)
