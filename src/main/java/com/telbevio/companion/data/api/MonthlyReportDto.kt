/*
 * Holds one month's report as decoded by kotlinx.serialization, with nested best, per-pair and
 * versus-hold sections.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

/**
 * Absent keys take these defaults, mostly zero, empty, false or null; fee_rate_pct alone defaults
 * to 20.
 */
@Serializable
data class MonthlyReportDto(
    val year: Int = 0,
    val month: Int = 0,
    val month_label: String = "",
    val month_in: String = "",
    val current: Boolean = false,
    val profit_usdt: Double = 0.0,
    val sells: Int = 0,
    val buys: Int = 0,
    val avg_day_usdt: Double = 0.0,
    val fee_usdt: Double = 0.0,
    val fee_rate_pct: Int = 20,
    val best: ReportBestDto? = null,
    val pairs: List<ReportPairDto> = emptyList(),
    val vs_hold: ReportVsHoldDto? = null,
    val days: Double = 0.0
)
