/*
 * Serializable transfer-start reply; every field has a default, so absent keys still decode.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class TransferStartDto(
    val success: Boolean = false,
    val transfer_id: Int? = null,
    val pair: String? = null,
)
