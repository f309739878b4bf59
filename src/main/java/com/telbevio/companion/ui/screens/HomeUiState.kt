/*
 * Immutable home-screen state whose defaults describe a screen not yet loaded: no sessions, no
 * error, zero misses, no last success time.
 */
package com.telbevio.companion.ui.screens

import com.telbevio.companion.data.api.SessionCardDto

data class HomeUiState(
    val loading: Boolean = false,
    val sessions: List<SessionCardDto> = emptyList(),
    val error: String? = null,
    val firstLoadDone: Boolean = false,
    val offline: Boolean = false,
    val missedInARow: Int = 0,
    val lastOkAt: Long? = null,
)
