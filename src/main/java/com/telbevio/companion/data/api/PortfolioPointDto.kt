package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

/**
 * One point of the portfolio series: a time and the portfolio value at it.
 */
@Serializable
data class PortfolioPointDto(
    val time: Long = 0,
    val value: Double = 0.0,
)
