/*
 * Asks the repository to re-verify the saved kucoin keys and writes the outcome into the screen's
 * Compose state. An ApiResult.Error only changes the message and keeps the previous check, while a
 * Success stores the new check and refreshes ExchangesCache even when the key itself fails.
 */
package com.telbevio.companion.ui.screens

import androidx.compose.runtime.MutableState

import com.telbevio.companion.data.ApiResult
import com.telbevio.companion.data.BotRepository
import com.telbevio.companion.data.api.KeyCheckDto
import com.telbevio.companion.ui.state.ExchangesCache

suspend fun recheckKucoinKeys(
    repo: BotRepository,
    kucoinResult: MutableState<KeyCheckDto?>,
    kucoinMessageIsOk: MutableState<Boolean>,
    kucoinMessage: MutableState<String?>,
    kucoinBusy: MutableState<Boolean>,
) {
    when (val r = repo.recheckExchangeKeys("kucoin")) {
        is ApiResult.Success -> {
            kucoinResult.value = r.data.check
            kucoinMessageIsOk.value = r.data.success
            // A failing key shows the server's error text, or a fixed fallback when that text is
            // null.
            kucoinMessage.value = if (r.data.success) "Ключ работает." else (r.data.error ?: "Ключ не работает.")
            ExchangesCache.refresh(repo)
        }
        is ApiResult.Error -> {
            kucoinMessageIsOk.value = false
            kucoinMessage.value = r.message
        }
    }
    // Runs after both branches, so the busy flag is always released.
    kucoinBusy.value = false
}
