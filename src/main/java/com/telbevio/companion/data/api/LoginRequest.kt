/*
 * Kotlinx-serializable record of a login, a password and an optional device name that defaults to
 * null when omitted.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val login: String,
    val password: String,
    val device_name: String? = null,
)
