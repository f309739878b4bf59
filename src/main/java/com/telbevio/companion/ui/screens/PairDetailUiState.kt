/*
 * Immutable snapshot of the pair-detail screen; the view model replaces it with copy() on every
 * change, so readers always see one consistent set of fields.
 */
package com.telbevio.companion.ui.screens

import com.telbevio.companion.data.api.NotificationItemDto
import com.telbevio.companion.data.api.SessionCardDto
import com.telbevio.companion.ui.chart.ChartData

data class PairDetailUiState(
    val loading: Boolean = false,
    val card: SessionCardDto? = null,
    val trades: List<NotificationItemDto> = emptyList(),
    val error: String? = null,
    val firstLoadDone: Boolean = false,
    val sessionId: String? = null,
    /** Pair to show while no session card is available. */
    val pairHint: String? = null,
    val sending: String? = null,
    val actionMsg: String? = null,
    val actionIsError: Boolean = false,
    val chart: ChartData? = null,
    val chartAgeSec: Int? = null,
    val chartIntervalSec: Int? = null,
    val pcOnline: Boolean = false,
    val pcBound: Boolean = false,
) {
    /**
     * Prefers the loaded card's pair and falls back to pairHint, so a name is available before the
     * first sessions() call returns.
     */
    val pair: String? get() = card?.pair ?: pairHint
}
