/*
 * Holds one closed deal record for kotlinx.serialization, with serialized keys matching the
 * snake_case property names.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

/**
 * Only closed_at and pair are required when decoding, and missing fields take their defaults.
 */
@Serializable
data class MoneyDealDto(
    val closed_at: String,
    val pair: String,
    val kind: String = "main",
    val net_usdt: Double = 0.0,
    val amount: Double? = null,
    val price: Double? = null
)
