/*
 * Serializable record where title, summary, candle_close and side have defaults, so payloads that
 * lack those keys still decode.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class FuturesDecision(
    val id: Int,
    val time: Long,
    val kind: String,
    val title: String = "Проверка условий",
    val summary: String = "",
    val candle_close: Long? = null,
    val side: String? = null,
)
