package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

/**
 * Overview for the admin:
 * users, bot counts, total balance and PnL.
 */
@Serializable
data class AdminOverviewDto(
    val users: List<AdminUserDto> = emptyList(),
    val users_total: Int = 0,
    val bots_online: Int = 0,
    val pairs_running: Int = 0,
    val balance_total_usdt: Double = 0.0,
    val realized_pnl_total_usdt: Double = 0.0,
    val floating_pnl_total_usdt: Double = 0.0
)
