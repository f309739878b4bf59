/*
 * Serializable request body pairing a txid with a login, both required strings.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class AdminAssignRequest(
    val txid: String,
    val login: String
)
