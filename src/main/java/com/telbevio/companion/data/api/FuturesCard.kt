/*
 * Holds one futures card decoded by kotlinx.serialization, whose property names, snake_case ones
 * included, serve directly as the payload keys.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from the payload: a card without stale decodes as stale, and
 * one without metrics gets a default FuturesMetrics.
 */
@Serializable
data class FuturesCard(
    val id: String,
    val symbol: String,
    val mode: String,
    val strategy_name: String,
    val leverage: Int,
    val capital: Double,
    val status: String,
    val metrics: FuturesMetrics = FuturesMetrics(),
    val position: FuturesPosition? = null,
    val error: String? = null,
    val quote_time: Long? = null,
    val stale: Boolean = true,
    val pending: Boolean = false,
    val capital_verified: Boolean = false,
    val explanation: FuturesExplanation? = null,
    val chart_interval_minutes: Int? = null,
)
