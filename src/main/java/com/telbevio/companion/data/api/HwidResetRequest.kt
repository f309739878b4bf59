package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

/**
 * Property names are serialized as-is, so snake_case matches the wire keys.
 */
@Serializable
data class HwidResetRequest(
    val code: String,
)
