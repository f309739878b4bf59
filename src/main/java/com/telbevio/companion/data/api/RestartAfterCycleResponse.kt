package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

/**
 * Defaults apply when fields are missing, so an absent "success" decodes as false.
 */
@Serializable
data class RestartAfterCycleResponse(
    val success: Boolean = false,
)
