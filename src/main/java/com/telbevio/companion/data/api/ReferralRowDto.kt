/*
 * One decoded referral row; only login is required, and a missing status becomes pending.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ReferralRowDto(
    val login: String,
    val kucoin_uid: String? = null,
    val status: String = "pending",
    val created_at: String? = null,
    val decided_at: String? = null,
)
