/*
 * Holds one modeled trade event as a kotlinx-serializable record, keeping prices, amounts and
 * balances as strings and nesting its allocations as ModelingAllocation entries.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

/**
 * Fields from time to order_id must be present in decoded input, while cycle onward may be absent
 * and fall back to their defaults.
 */
@Serializable
data class ModelingEvent(
    val time: Long,
    val side: String,
    val price: String,
    val quantity: String,
    val cost: String,
    val fee: String,
    val fee_currency: String,
    val fee_usdt: String,
    val cash: String,
    val coins: String,
    val reason: String,
    val order_id: String,
    val cycle: String = "",
    val main_count: Int = 0,
    val psc_count: Int = 0,
    val decision: Map<String, String> = emptyMap(),
    val allocations: List<ModelingAllocation> = emptyList()
)
