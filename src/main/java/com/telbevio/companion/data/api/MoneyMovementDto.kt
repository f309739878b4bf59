/*
 * Holds one balance movement decoded by kotlinx.serialization; every field has a default, so a
 * missing JSON key falls back to it.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

/**
 * Unlike the other fields, reason and balance_after can be null, whether the key is absent or sent
 * as JSON null.
 */
@Serializable
data class MoneyMovementDto(
    /** Datetime of the movement. */
    val created_at: String = "",
    val amount_usdt: Double = 0.0,
    val kind: String = "",
    val reason: String? = null,
    val balance_after: Double? = null,
)
