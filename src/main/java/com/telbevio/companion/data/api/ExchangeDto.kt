/*
 * Holds one exchange decoded by kotlinx.serialization; only id is required, and every other field
 * takes its default when absent.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ExchangeDto(
    val id: String,
    val label: String = "",
    val keys_set: Boolean = false,
    val key_masked: String = "",
    val pairs: Int = 0,
    val checked_at: String? = null,
    val check: KeyCheckDto? = null,
    val kcs: KcsDto? = null,
    val locked: Boolean = false,
    val lock_text: String? = null,
)
