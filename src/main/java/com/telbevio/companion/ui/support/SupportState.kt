package com.telbevio.companion.ui.support

import com.telbevio.companion.data.api.SupportMessageDto
import com.telbevio.companion.data.api.SupportUploadDto
import com.telbevio.companion.data.api.SupportUserDto

/** Состояние экрана поддержки. */
data class SupportState(
    val isAdmin: Boolean = false,
    val users: List<SupportUserDto> = emptyList(),
    val openedLogin: String? = null,
    val thread: List<SupportMessageDto> = emptyList(),
    val draft: String = "",
    val pending: List<SupportUploadDto> = emptyList(),
    val sending: Boolean = false,
    val editingId: Int? = null,
    val deleteId: Int? = null,
    val confirmClear: Boolean = false,
    val message: String? = null,
    val error: String? = null,
)
