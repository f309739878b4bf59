/*
 * Serializable command request; the session id and amount are optional and default to null.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CommandRequest(
    val command: String,
    val session_id: String? = null,
    val amount: Double? = null,
)
