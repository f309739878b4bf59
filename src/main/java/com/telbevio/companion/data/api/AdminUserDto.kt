/*
 * Holds one user's login, bot status, balance, profit and loss, day counters, warnings and nested
 * pair entries, decoded from JSON by kotlinx.serialization.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

/**
 * Only login is required when decoding; any other key may be absent and then takes its default,
 * and the snake_case property names are used unchanged as JSON keys.
 */
@Serializable
data class AdminUserDto(
    val login: String,
    val mexc_uid: String? = null,
    val bot_ready: Boolean = false,
    val bot_online: Boolean = false,
    val pairs_total: Int = 0,
    val pairs_running: Int = 0,
    val balance_usdt: Double = 0.0,
    val realized_pnl_usdt: Double = 0.0,
    val floating_pnl_usdt: Double = 0.0,
    val subscription_days_left: Int? = null,
    val keys_days_left: Int? = null,
    val pairs: List<AdminPairDto> = emptyList(),
    val warnings: List<String> = emptyList(),
)
