/*
 * Serializable portfolio summary for a window, plus a point series that decodes as empty when
 * absent.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class PortfolioDto(
    val window: String,
    val summary: PortfolioSummaryDto,
    val series: List<PortfolioPointDto> = emptyList(),
)
