package com.telbevio.companion.ui.support

import com.telbevio.companion.data.api.SupportMessageDto
import com.telbevio.companion.data.api.SupportUploadDto
import com.telbevio.companion.data.api.SupportUserDto

/** Состояние экрана поддержки. */
data class SupportState(
    val isAdmin: Boolean = false,
    val users: List<SupportUserDto> = emptyList(),
    val openedLogin: String? = null,
    val messages: List<SupportMessageDto> = emptyList(),
    val draft: String = "",
    val pending: List<SupportUploadDto> = emptyList(),
    val sending: Boolean = false,
    val editingId: Int? = null,
    val confirmDelete: Int? = null,
    val confirmClear: Boolean = false,
    val notice: String? = null,
    val error: String? = null,
)
