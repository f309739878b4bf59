/*
 * Holds a futures state explanation decoded with kotlinx.serialization; every property has a
 * default, so a payload with missing keys still decodes.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class FuturesExplanation(
    val code: String = "unknown",
    val title: String = "Уточняем состояние",
    val summary: String = "",
    val server_time: Long = 0,
    val observed_at: Long? = null,
    val candle_close: Long? = null,
    val next_check: Long? = null,
    val entry_due: Long? = null,
    val timeframe_minutes: Int = 0,
    val context_minutes: Int = 0,
    val timeframe_label: String = "",
    val levels: FuturesLevels? = null,
    val preferred_side: String = "LONG",
    val directions: List<FuturesDirection> = emptyList(),
    val next_action: String = "",
    val scope_note: String = "",
    val status_note: String = "",
)
