/*
 * Serializable transfer record where detail and created_at may be absent or null, and all other
 * fields are required.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class TransferDto(
    val id: Int,
    val pair: String,
    val source: String,
    val target: String,
    val status: String,
    val detail: String? = null,
    val created_at: String? = null,
)
