/*
 * Serializable connection status whose defaults fill any absent keys, so a sparse payload reads as
 * disconnected with trading disabled.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class FuturesDemoConnectionStatus(
    val connected: Boolean = false,
    val environment: String = "bybit_demo",
    val checked_at: Long? = null,
    val trading_enabled: Boolean = false,
    val note: String = "",
)
