package com.telbevio.companion.ui.state

import com.telbevio.companion.data.api.ProfileDataDto
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Последний загруженный профиль (ключи и почта MEXC). */
object ProfileCache {
    private val state = MutableStateFlow<ProfileDataDto?>(null)
    val data: StateFlow<ProfileDataDto?> = state

    fun set(value: ProfileDataDto) { state.value = value }
}
