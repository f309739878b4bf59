/*
 * Serializable request body carrying an API key and secret for a demo connection.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class FuturesDemoConnectionRequest(
    val api_key: String,
    val api_secret: String,
)
