package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

/**
 * Trading metrics of a futures card.
 */
@Serializable
data class FuturesMetrics(
    val equity: Double = 0.0,
    val trading_equity: Double = 0.0,
    val reserve: Double = 0.0,
    val unrealized: Double = 0.0,
    val pnl: Double = 0.0,
    val drawdown: Double = 0.0,
    val fees: Double = 0.0,
    val funding: Double = 0.0,
    val position_net_estimate: Double? = null
)
