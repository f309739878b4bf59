package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

/**
 * A missing error key in the JSON decodes as null.
 */
@Serializable
data class SecurityCodeResponse(
    val success: Boolean,
    val error: String? = null,
)
