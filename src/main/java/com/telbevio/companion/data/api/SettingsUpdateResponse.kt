package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

/**
 * Defaults apply when fields are missing, so an absent "success" decodes as false.
 */
@Serializable
data class SettingsUpdateResponse(
    val success: Boolean = false,
    val request_id: Int? = null,
    val keys: Int = 0,
)
