/*
 * UI state for the portfolio screen: loaded data, error text, and a window defaulting to "7d".
 */
package com.telbevio.companion.ui.screens

import com.telbevio.companion.data.api.PortfolioDto

data class PortfolioUiState(
    val loading: Boolean = false,
    val data: PortfolioDto? = null,
    val error: String? = null,
    val window: String = "7d",
    val firstLoadDone: Boolean = false,
)
