/*
 * Serializable payload: txid is required, while amount is optional and null when absent.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ClaimRequest(
    val txid: String,
    val amount: Double? = null,
)
