/*
 * Declares a serializable record of one person's balance, debt, monthly figures, free-period and
 * key status, where every field except login is optional when decoding.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

/**
 * Only login has no default, so decoding fails without it; any other absent key takes its declared
 * default.
 */
@Serializable
data class AdminMoneyPersonDto(
    val login: String,
    val balance: Double = 0.0,
    val debt: Double = 0.0,
    val free_until: String? = null,
    val is_free: Boolean = false,
    val suspended: Boolean = false,
    val month_profit: Double = 0.0,
    val month_fee: Double = 0.0,
    val month_rate: Double = 0.0,
    val months_covered: Double? = null,
    val keys_updated_at: String? = null,
    val keys_days_left: Int? = null,
    val mexc_email: String = ""
)
