/*
 * Command payload needing an action and request_id; confirmed defaults false, expected_position_id
 * null.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class FuturesCommandRequest(
    val action: String,
    val request_id: String,
    val confirmed: Boolean = false,
    val expected_position_id: String? = null,
)
