/*
 * Removes the stored kucoin exchange keys through the repository and shows the outcome in the
 * screen's Compose state. Success clears the last check, posts a confirmation and refreshes
 * ExchangesCache; an error only sets the message and leaves the old check in place.
 */
package com.telbevio.companion.ui.screens

import androidx.compose.runtime.MutableState

import com.telbevio.companion.data.ApiResult
import com.telbevio.companion.data.BotRepository
import com.telbevio.companion.data.api.KeyCheckDto
import com.telbevio.companion.ui.state.ExchangesCache

suspend fun deleteKucoinKeys(
    repo: BotRepository,
    kucoinResult: MutableState<KeyCheckDto?>,
    kucoinMessageIsOk: MutableState<Boolean>,
    kucoinMessage: MutableState<String?>,
    kucoinBusy: MutableState<Boolean>,
) {
    when (val r = repo.deleteExchangeKeys("kucoin")) {
        is ApiResult.Success -> {
            kucoinResult.value = null
            kucoinMessageIsOk.value = true
            kucoinMessage.value = "Ключ KuCoin убран."
            ExchangesCache.refresh(repo)
        }
        is ApiResult.Error -> {
            kucoinMessageIsOk.value = false
            kucoinMessage.value = r.message
        }
    }
    // Reached after either branch, so the busy flag drops whether the delete succeeded or failed.
    kucoinBusy.value = false
}
