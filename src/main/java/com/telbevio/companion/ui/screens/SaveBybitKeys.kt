/*
 * Sends the trimmed Bybit key and secret to the repository and writes the outcome into the
 * caller's Compose states. A save with a passing check closes the form, clears both inputs and
 * refreshes the exchanges cache; a rejected key or an `Error` only sets a failure message.
 */
package com.telbevio.companion.ui.screens

import androidx.compose.runtime.MutableState
import com.telbevio.companion.data.ApiResult
import com.telbevio.companion.data.BotRepository
import com.telbevio.companion.data.api.KeyCheckDto
import com.telbevio.companion.ui.state.ExchangesCache

/**
 * Сохраняет ключ и секрет Bybit и запоминает результат проверки.
 *
 * Состояние передано параметрами, а не захвачено замыканием.
 *
 * На `Success` с успешной проверкой форма закрывается, оба поля
 * очищаются и кэш бирж перечитывается.
 */
suspend fun saveBybitKeys(
    repo: BotRepository,
    keyState: MutableState<String>,
    secretState: MutableState<String>,
    resultState: MutableState<KeyCheckDto?>,
    messageOkState: MutableState<Boolean>,
    messageState: MutableState<String?>,
    openState: MutableState<Boolean>,
    busyState: MutableState<Boolean>
) {
    // Both inputs are trimmed before sending, and the fourth argument is an empty string.
    when (val r = repo.saveExchangeKeys("bybit", keyState.value.trim(), secretState.value.trim(), "")) {
        is ApiResult.Success -> {
            // The check result is stored even when the key is rejected, so its details stay
            // available alongside the failure message.
            resultState.value = r.data.check
            if (r.data.success) {
                messageOkState.value = true
                messageState.value = r.data.note ?: "Ключ Bybit сохранён."
                openState.value = false
                keyState.value = ""
                secretState.value = ""
                // The exchanges cache is re-read only after an accepted key.
                ExchangesCache.refresh(repo)
            } else {
                messageOkState.value = false
                // Uses a fixed fallback phrase when the response carries no error text.
                messageState.value = "Ключ не сохранён: ${r.data.error ?: "Bybit его не принял"}."
            }
        }
        is ApiResult.Error -> {
            messageOkState.value = false
            messageState.value = r.message
        }
    }
    // Runs after either result, so the busy flag is cleared on success and on failure alike.
    busyState.value = false
}
