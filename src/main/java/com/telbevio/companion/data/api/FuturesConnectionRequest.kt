/*
 * Serializable payload pairing an API key and secret with a dedicated-subaccount flag.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class FuturesConnectionRequest(
    val api_key: String,
    val api_secret: String,
    val dedicated_subaccount: Boolean,
)
