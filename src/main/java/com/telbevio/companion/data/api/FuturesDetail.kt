/*
 * Bundles a futures card with its candles, trades, decision history and notes as one serializable
 * value.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

/**
 * Only card is required when decoding; any other missing field takes its default.
 */
@Serializable
data class FuturesDetail(
    val card: FuturesCard,
    val candles: List<FuturesCandle> = emptyList(),
    val trades: List<FuturesEvent> = emptyList(),
    val indicator_note: String = "",
    val demo_note: String? = null,
    val timeframe_label: String = "",
    val decision_history: List<FuturesDecision> = emptyList(),
)
