/*
 * Holds one futures event decoded with kotlinx.serialization; id, time and kind are required, and
 * every other field is an optional string.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

/**
 * The null defaults let the input omit any of those fields when decoding.
 */
@Serializable
data class FuturesEvent(
    val id: Int,
    val time: Long,
    val kind: String,
    val side: String? = null,
    val qty: String? = null,
    val price: String? = null,
    val net: String? = null,
    val fee: String? = null,
    val fees: String? = null,
    val funding: String? = null,
    val amount: String? = null,
    val reason: String? = null,
    val action: String? = null,
)
