/*
 * Holds one notification record as a kotlinx.serialization model, with the snake_case property
 * names used directly as serialized keys.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

/**
 * Decoding fails if a key without a default is absent, while absent optional keys become null, or
 * false for psc and partial.
 */
@Serializable
data class NotificationItemDto(
    val id: Int,
    val event_type: String,
    val pair: String? = null,
    val title: String,
    val body: String,
    val timestamp: String,
    val read: Boolean,
    val side: String? = null,
    val coin: String? = null,
    val amount_coin: Double? = null,
    val price: Double? = null,
    val amount_usdt: Double? = null,
    val profit_usdt: Double? = null,
    val psc: Boolean = false,
    val partial: Boolean = false,
    val seq: Int? = null,
)
