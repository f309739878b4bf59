package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

/**
 * Status reply; only [online] is required, the rest is null when absent.
 */
@Serializable
data class StatusResponse(
    val online: Boolean,
    val status: String? = null,
    val balance_usdt: Double? = null,
    val pair: String? = null,
    val last_price: Double? = null,
    val pnl_usdt: Double? = null,
    val open_orders_json: String? = null,
    val updated_at: String? = null,
    val seconds_since_heartbeat: Int? = null,
)
