/*
 * Submits the trimmed kucoin key, secret and passphrase through the repository and reflects the
 * result in the add-key form's Compose state. Any Success stores the check result, but only an
 * accepted key closes the form, clears the inputs, sets kucoinKeySavedNow and refreshes
 * ExchangesCache.
 */
package com.telbevio.companion.ui.screens

import androidx.compose.runtime.MutableState

import com.telbevio.companion.data.ApiResult
import com.telbevio.companion.data.BotRepository
import com.telbevio.companion.data.api.KeyCheckDto
import com.telbevio.companion.ui.state.ExchangesCache

suspend fun saveKucoinKeys(
    repo: BotRepository,
    keyInput: MutableState<String>,
    secretInput: MutableState<String>,
    passphraseInput: MutableState<String>,
    kucoinAddOpen: MutableState<Boolean>,
    kucoinBusy: MutableState<Boolean>,
    kucoinResult: MutableState<KeyCheckDto?>,
    kucoinMessage: MutableState<String?>,
    kucoinMessageIsOk: MutableState<Boolean>,
    kucoinKeySavedNow: MutableState<Boolean>,
) {
    // Убираем случайные пробелы/переносы.
    val key = keyInput.value.trim()
    val secret = secretInput.value.trim()
    val passphrase = passphraseInput.value.trim()
    // Uses the same lowercase exchange name as the delete and recheck calls.
    when (val saved = repo.saveExchangeKeys("kucoin", key, secret, passphrase)) {
        is ApiResult.Success -> {
            kucoinResult.value = saved.data.check
            if (saved.data.success) {
                kucoinMessageIsOk.value = true
                kucoinMessage.value = saved.data.note ?: "Ключ KuCoin сохранён."
                kucoinKeySavedNow.value = true
                kucoinAddOpen.value = false // закрываем форму
                // The inputs are cleared only on success, so a rejected key stays in the fields to
                // be corrected.
                keyInput.value = ""
                secretInput.value = ""
                passphraseInput.value = ""
                // Сразу подхватываем актуальный список бирж.
                ExchangesCache.refresh(repo)
            } else {
                kucoinMessageIsOk.value = false
                // When the server gives no error text, the sentence uses a fixed fallback reason.
                kucoinMessage.value = "Ключ не сохранён: ${saved.data.error ?: "KuCoin его не принял"}."
            }
        }
        is ApiResult.Error -> {
            kucoinMessageIsOk.value = false
            kucoinMessage.value = saved.message
        }
    }
    // Runs after every branch, so the busy flag is released on success, rejection or error alike.
    kucoinBusy.value = false
}
