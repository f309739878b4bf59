/*
 * Holds one decoded capital snapshot: exchange, pair, USDT amounts, upcoming buy amounts and
 * status flags.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON missing any key still decodes; snake_case names must match
 * the JSON keys exactly.
 */
@Serializable
data class CapitalInfoDto(
    val exchange: String = "mexc",
    val pair: String? = null,
    val started: Boolean = false,
    val tab_capital: Double = 0.0,
    val invested_usdt: Double = 0.0,
    val position_value_usdt: Double = 0.0,
    val free_usdt: Double = 0.0,
    val upcoming_buys: List<Double> = emptyList(),
    val account_usdt: Double? = null,
    val spare_usdt: Double? = null,
    val recommended: Double = 0.0,
    val short: Boolean = false,
)
