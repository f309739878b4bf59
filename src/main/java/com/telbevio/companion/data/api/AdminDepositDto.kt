/*
 * Holds one deposit record for kotlinx.serialization; only txid is required, and absent keys take
 * the defaults shown.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class AdminDepositDto(
    val txid: String,
    val login: String? = null,
    val amount_usdt: Double = 0.0,
    val network: String? = null,
    val seen_at: String? = null,
    val credited: Boolean = false,
    val source: String? = null,
    val from_mask: String? = null,
)
