package com.telbevio.companion.ui.screens

import androidx.compose.runtime.MutableState
import com.telbevio.companion.data.ApiResult
import com.telbevio.companion.data.BotRepository
import com.telbevio.companion.data.api.KeyCheckDto
import com.telbevio.companion.ui.state.ExchangesCache

/**
 * Удаляет сохранённый ключ Bybit и сбрасывает результат проверки.
 *
 * На `Error` результат проверки не сбрасывается. Состояние передано
 * параметрами, а не захвачено замыканием.
 */
suspend fun deleteBybitKeys(
    repo: BotRepository,
    resultState: MutableState<KeyCheckDto?>,
    messageOkState: MutableState<Boolean>,
    messageState: MutableState<String?>,
    busyState: MutableState<Boolean>
) {
    when (val r = repo.deleteExchangeKeys("bybit")) {
        is ApiResult.Success -> {
            // Cleared only on Success; the message below is fixed rather than taken from the
            // response.
            resultState.value = null
            messageOkState.value = true
            messageState.value = "Ключ Bybit убран."
            // Refreshed only after a successful delete.
            ExchangesCache.refresh(repo)
        }
        is ApiResult.Error -> {
            messageOkState.value = false
            messageState.value = r.message
        }
    }
    // Cleared after either branch; an exception from the call skips it.
    busyState.value = false
}
