package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

/**
 * Deals summary for one month on the Money screen.
 */
@Serializable
data class MoneyDealsDto(
    /** Human-readable month label. */
    val month_label: String = "",
    val profit: Double = 0.0,
    /** Commission paid for the deals of this month. */
    val fee: Double = 0.0,
    val count: Int = 0,
    val deals: List<MoneyDealDto> = emptyList(),
)
