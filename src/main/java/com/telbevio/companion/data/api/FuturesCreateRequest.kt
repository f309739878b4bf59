/*
 * Serializable request of five string fields; the snake_case property names serialize as keys
 * unchanged.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class FuturesCreateRequest(
    val symbol: String,
    val mode: String,
    val capital: String,
    val request_id: String,
    val strategy_name: String,
)
