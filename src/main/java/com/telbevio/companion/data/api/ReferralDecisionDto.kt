/*
 * Serializable login and approve flag; with no defaults, decoding requires both fields.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ReferralDecisionDto(
    val login: String,
    val approve: Boolean,
)
