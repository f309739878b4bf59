/*
 * Serializable reply that carries only the integer command id.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CommandResponse(
    val command_id: Int,
)
