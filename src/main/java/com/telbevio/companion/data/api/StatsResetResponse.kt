/*
 * Serializable stats-reset result whose fields default to false and zero when absent.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class StatsResetResponse(
    val success: Boolean = false,
    val chart_points_removed: Int = 0,
)
