/*
 * Serializable description of a futures strategy; when decoding, fields with defaults may be
 * missing, but symbol, name and leverage are required.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class FuturesStrategy(
    val symbol: String,
    val name: String,
    val leverage: Int,
    val description: String = "",
    val historical_return: Double? = null,
    val historical_drawdown: Double? = null,
    val demo_only: Boolean = false,
)
