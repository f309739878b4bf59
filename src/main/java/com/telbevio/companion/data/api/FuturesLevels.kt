/*
 * Serializable record of upper, lower and exit bounds plus an integer trend; a missing
 * stop_distance, window or exit_window decodes to its default.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class FuturesLevels(
    val upper: Double,
    val lower: Double,
    val exit_high: Double,
    val exit_low: Double,
    val trend: Int,
    val stop_distance: Double = 0.0,
    val window: Int = 80,
    val exit_window: Int = 40,
)
