/*
 * Serializable record of one pair's started and online flags, status text and USDT balance and
 * profit figures.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

/**
 * When decoding, only pair must be present, and any missing field keeps its default of false or
 * null.
 */
@Serializable
data class AdminPairDto(
    val pair: String,
    val started: Boolean = false,
    val online: Boolean = false,
    val status: String? = null,
    val balance_usdt: Double? = null,
    val pnl_usdt: Double? = null,
    val trade_pnl_usdt: Double? = null
)
