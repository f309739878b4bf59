package com.telbevio.companion.ui.state

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Число непрочитанных сообщений для бейджа на таб-иконке. */
object UnreadStore {
    private val state = MutableStateFlow(0)
    val count: StateFlow<Int> = state

    fun set(value: Int) { state.value = value }

    fun clear() = set(0)
}
