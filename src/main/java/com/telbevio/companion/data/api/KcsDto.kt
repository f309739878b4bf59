package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

/**
 * KCS balance snapshot.
 */
@Serializable
data class KcsDto(
    val amount: Double? = null,
    val usdt: Double? = null,
    val price: Double? = null,
    val discount: String = "unknown",
    val reserve_short: Boolean = false,
    val last_buy_at: String? = null,
    val last_buy_usdt: Double? = null,
    val reserve_usdt: Double = 10.0,
    val min_usdt: Double = 5.0,
    val link: String = "https://www.kucoin.com",
    val updated_at: String? = null,
)
