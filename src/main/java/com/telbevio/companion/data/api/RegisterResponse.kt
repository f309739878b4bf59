/*
 * Serializable registration result: a required success flag, with error left null when the key is
 * absent.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class RegisterResponse(
    val success: Boolean,
    val error: String? = null
)
