package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

/**
 * Сводка по портфелю: балансы, доходность и P&L.
 */
@Serializable
data class PortfolioSummaryDto(
    val total_balance_usdt: Double? = null,
    val free_usdt: Double? = null,
    val positions_value_usdt: Double? = null,
    val yield_day_pct: Double? = null,
    val yield_month_pct: Double? = null,
    val yield_year_pct: Double? = null,
    val yield_day_usdt: Double? = null,
    val yield_month_usdt: Double? = null,
    val yield_year_usdt: Double? = null,
    val yield_reliable: Boolean? = null,
    val yield_hours: Double? = null,
    val total_pnl_usdt: Double? = null,
    val pnl_today_usdt: Double? = null,
    val total_capital_usdt: Double? = null,
    val pairs: Int = 0,
    val bots_online: Int = 0,
    val realized_pnl_usdt: Double? = null,
    val floating_pnl_usdt: Double? = null,
    val bot_pnl_usdt: Double? = null,
    val hold_pnl_usdt: Double? = null,
    val bot_pct: Double? = null,
    val hold_pct: Double? = null,
    val advantage_usdt: Double? = null,
    val yield_worked_hours: Double? = null,
    val yield_worked_days: Double? = null,
    val yield_earned_usdt: Double? = null,
    val yield_avg_capital_usdt: Double? = null
)
