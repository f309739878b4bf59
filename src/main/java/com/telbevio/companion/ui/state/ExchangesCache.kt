package com.telbevio.companion.ui.state

import com.telbevio.companion.data.ApiResult
import com.telbevio.companion.data.BotRepository
import com.telbevio.companion.data.api.ExchangesDto
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Последний снимок бирж (ключи, включённые биржи) на всё приложение. */
object ExchangesCache {
    private val state = MutableStateFlow<ExchangesDto?>(null)
    val data: StateFlow<ExchangesDto?> = state

    fun set(value: ExchangesDto) { state.value = value }

    /** Ошибка оставляет прежний снимок. */
    suspend fun refresh(repo: BotRepository) {
        val r = repo.exchanges()
        if (r is ApiResult.Success) set(r.data)
    }
}
