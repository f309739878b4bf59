package com.telbevio.companion.ui.screens

import com.telbevio.companion.data.api.NotificationItemDto
import com.telbevio.companion.data.api.SessionCardDto

/**
 * Состояние экрана сообщений.
 */
data class MessagesUiState(
    val loading: Boolean = false,
    val items: List<NotificationItemDto> = emptyList(),
    val error: String? = null,
    val firstLoadDone: Boolean = false,
    val pairs: List<SessionCardDto> = emptyList(),
)
