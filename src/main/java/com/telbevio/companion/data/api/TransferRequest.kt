/*
 * Serializable request body naming a session and where to transfer it.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class TransferRequest(
    val session_id: String,
    val to: String,
)
