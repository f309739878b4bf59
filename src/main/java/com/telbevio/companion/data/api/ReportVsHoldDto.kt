package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

/**
 * Bot result against "bought and held"; a positive advantage means the bot did better.
 */
@Serializable
data class ReportVsHoldDto(
    val advantage_usdt: Double = 0.0,
)
