/*
 * Serializable body carrying an exchange's API key, secret and optional passphrase.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ExchangeKeysRequest(
    val exchange: String,
    val api_key: String,
    val api_secret: String,
    val passphrase: String = "",
)
