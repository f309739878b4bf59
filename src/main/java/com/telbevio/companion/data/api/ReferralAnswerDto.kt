/*
 * Serializable answer whose defaults fill any fields missing when decoding.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ReferralAnswerDto(
    val ok: Boolean = false,
    val status: String = "none",
    val detail: String = "",
)
