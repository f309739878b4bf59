/*
 * Serializable reply holding a single connected flag.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

/**
 * Decoding fails if the connected key is absent, because the property has no default.
 */
@Serializable
data class FuturesConnectionResponse(
    val connected: Boolean,
)
