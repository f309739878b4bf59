/*
 * Serializable response whose fields all have defaults, so JSON omitting any key still decodes.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ExchangeKeysResponse(
    val success: Boolean = false,
    val error: String? = null,
    val note: String? = null,
    val check: KeyCheckDto? = null,
)
