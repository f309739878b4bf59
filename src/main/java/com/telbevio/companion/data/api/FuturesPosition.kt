/*
 * Holds one futures position for kotlinx.serialization, with defaults so payloads missing the exit
 * and risk fields still decode.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

/**
 * Property names, including the snake_case ones, are used directly as the serialized keys because
 * none are renamed.
 */
@Serializable
data class FuturesPosition(
    val id: String,
    val side: String,
    val qty: Double,
    val entry: Double,
    val opened: Long,
    val margin: Double,
    val stop: Double,
    val target: Double,
    val liquidation: Double? = null,
    val distance_to_target: Double = 0.0,
    val exit_kind: String = "take_profit",
    val exit_level: Double? = null,
    val take_profit: Double? = null,
    val stop_loss_estimate: Double? = null,
)
