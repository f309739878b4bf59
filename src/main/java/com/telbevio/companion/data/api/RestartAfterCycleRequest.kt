package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

/**
 * Property names become the JSON keys, so renaming one changes the request body.
 */
@Serializable
data class RestartAfterCycleRequest(
    val pair: String,
    val armed: Boolean,
)
