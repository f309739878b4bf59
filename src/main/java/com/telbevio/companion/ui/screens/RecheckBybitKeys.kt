package com.telbevio.companion.ui.screens

import androidx.compose.runtime.MutableState
import com.telbevio.companion.data.ApiResult
import com.telbevio.companion.data.BotRepository
import com.telbevio.companion.data.api.KeyCheckDto
import com.telbevio.companion.ui.state.ExchangesCache

/**
 * Перепроверяет существующий ключ Bybit и запоминает результат.
 *
 * На `Success` результат проверки обновляется и кэш бирж
 * перечитывается. Состояние передано параметрами, а не захвачено
 * замыканием.
 */
suspend fun recheckBybitKeys(
    repo: BotRepository,
    resultState: MutableState<KeyCheckDto?>,
    messageOkState: MutableState<Boolean>,
    messageState: MutableState<String?>,
    busyState: MutableState<Boolean>
) {
    when (val r = repo.recheckExchangeKeys("bybit")) {
        is ApiResult.Success -> {
            // Updated on any Success, including a check that reports the key as not working.
            resultState.value = r.data.check
            messageOkState.value = r.data.success
            messageState.value = if (r.data.success) "Ключ работает." else (r.data.error ?: "Ключ не работает.")
            // Runs whether or not the key passed the check.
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
