/*
 * Serializable pay link with amount; missing currency and days decode as USD and 30.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class PayLinkResponse(
    val url: String,
    val amount: Double,
    val currency: String = "USD",
    val days: Int = 30,
)
