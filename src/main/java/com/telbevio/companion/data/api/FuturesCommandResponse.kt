/*
 * Serializable result with an accepted flag and a request id.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

/**
 * Snake_case property names are used as the JSON keys exactly as written.
 */
@Serializable
data class FuturesCommandResponse(
    val accepted: Boolean,
    val request_id: String,
)
