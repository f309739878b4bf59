/*
 * Result of factualComparison: money figures arrive as plain decimal strings, counters and card
 * figures stay null when unknown, and note defaults to a fixed caption.
 */
package com.telbevio.companion.ui.modeling

data class FactualComparison(
    val total: String?, val realized: String?, val floating: String?,
    val buys: Int?, val sells: Int?, val updatedAt: String?,
    val note: String = "Факт: итог пары с начала работы по отчёту бота. Счётчики — отметки выбранного участка графика.",
    val positionValue: Double? = null, val averagePrice: Double? = null, val currentPrice: Double? = null,
    val openBuys: Int? = null, val parallelBuys: Int? = null,
)
