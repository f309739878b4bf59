/*
 * Serializable profile-update result: a success flag plus an optional error message.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ProfileUpdateResponse(
    val success: Boolean,
    val error: String? = null
)
