/*
 * Kotlinx-serializable record of a token and subscription state; expiry times stay raw strings,
 * and only subscription_expires_at may be absent, defaulting to null.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class LoginResponse(
    val token: String,
    val expires_at: String,
    val subscription_expires_at: String? = null,
    val subscription_active: Boolean,
)
