package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

// ─── Profile Data (Binance + MEXC ключи) ────────────────────────────────────

@Serializable
data class ProfileDataDto(
    val login: String,
    val binance_api_key: String = "",
    val binance_api_secret: String = "",
    val mexc_api_key: String = "",
    val mexc_api_secret: String = "",
    val subscription_expires_at: String? = null,
    val subscription_active: Boolean = false,
    val mexc_email: String = "",
)
