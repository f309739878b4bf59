/*
 * Serializable record of one futures side's settings: an enabled flag, gate checks and
 * confirmation, defaulting to enabled, no checks, unconfirmed.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

/**
 * When decoding, missing fields take these default values.
 */
@Serializable
data class FuturesDirection(
    val side: String,
    val enabled: Boolean = true,
    val checks: List<FuturesGate> = emptyList(),
    val confirmed: Boolean = false,
)
