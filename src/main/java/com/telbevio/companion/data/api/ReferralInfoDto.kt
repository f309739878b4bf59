/*
 * Decoded referral info; every field except url has a default, which is used when its key is
 * absent.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ReferralInfoDto(
    val url: String,
    val code: String = "",
    val plain_days: Int = 30,
    val referral_days: Int = 182,
    val status: String = "none",
    val free_until: String? = null,
)
