/*
 * Holds a registration payload of login, password, a required API key and secret, optional
 * exchange and Telegram credentials, and the app's build version code, serialized with
 * kotlinx.serialization.
 */
package com.telbevio.companion.data.api

import com.telbevio.companion.BuildConfig
import kotlinx.serialization.Serializable

/**
 * Property names become the serialized keys unchanged; optional credentials default to empty
 * strings, so callers can omit exchanges they don't use.
 */
@Serializable
data class RegisterRequest(
    val login: String,
    val password: String,
    val api_key: String,
    val api_secret: String,

    val bybit_api_key: String = "",
    val bybit_api_secret: String = "",

    val kucoin_api_key: String = "",
    val kucoin_api_secret: String = "",
    val kucoin_passphrase: String = "",

    val mexc_api_key: String = "",
    val mexc_api_secret: String = "",

    val telegram_id: String = "",
    val telegram_token: String = "",

    val mexc_email: String = "",

    val app_version: Int = BuildConfig.VERSION_CODE
)
