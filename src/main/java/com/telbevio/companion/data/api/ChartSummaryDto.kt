/*
 * Serializable chart summary where only session_id is required; missing fields default to null or
 * zero.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ChartSummaryDto(
    val session_id: String,
    val pair: String? = null,
    val points: Int = 0,
    val markers: Int = 0,
    val updated_at: String? = null,
    val age_seconds: Int? = null,
)
