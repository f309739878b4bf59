/*
 * Request body carrying a login, a suspend flag and an optional reason.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class AdminSuspendRequest(
    val login: String,
    val suspend: Boolean,
    val reason: String? = null,
)
