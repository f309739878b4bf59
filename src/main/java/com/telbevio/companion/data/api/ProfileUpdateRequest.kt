/*
 * Serializable body carrying Binance and MEXC exchange credentials plus an optional MEXC email.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ProfileUpdateRequest(
    val binance_api_key: String? = null,
    val binance_api_secret: String? = null,
    val mexc_api_key: String = "",
    val mexc_api_secret: String = "",
    val mexc_email: String? = null
)
