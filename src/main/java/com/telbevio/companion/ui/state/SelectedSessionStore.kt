package com.telbevio.companion.ui.state

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf

/** Пара, открытая последней с Главного (для экрана настроек). */
object SelectedSessionStore {
    private val pairState = mutableStateOf<String?>(null)
    val selectedPair: State<String?> = pairState

    @Suppress("UNUSED_PARAMETER")
    fun select(sessionId: String, pair: String?) {
        pairState.value = pair
    }
}
