/*
 * Holds a serializable snapshot of futures status, strategies and cards; every field has a
 * default, so missing keys decode to an unavailable, empty state.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class FuturesOverview(
    val available: Boolean = false,
    val description: String = "Фьючерсы находятся в разработке",
    val worker_online: Boolean = false,
    val live_ready: Boolean = false,
    val connected: Boolean = false,
    val strategies: List<FuturesStrategy> = emptyList(),
    val cards: List<FuturesCard> = emptyList(),
)
