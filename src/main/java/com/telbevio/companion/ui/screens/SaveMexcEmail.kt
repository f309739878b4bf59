/*
 * Sends the trimmed MEXC email through the repository and writes the outcome into the caller's
 * Compose state: an accepted flag, a message, and finally the cleared saving flag.
 */
package com.telbevio.companion.ui.screens

import androidx.compose.runtime.MutableState
import com.telbevio.companion.data.ApiResult
import com.telbevio.companion.data.BotRepository
import com.telbevio.companion.data.api.AcceptedResponse

suspend fun saveMexcEmail(
    repository: BotRepository,
    mexcEmail: MutableState<String>,
    emailOk: MutableState<Boolean>,
    emailMsg: MutableState<String?>,
    emailSaving: MutableState<Boolean>,
) {
    when (val r = repository.setMexcEmail(mexcEmail.value.trim())) {
        is ApiResult.Success -> {
            val data: AcceptedResponse = r.data
            emailOk.value = data.accepted
            // A blank server detail is replaced by a local success or failure text, chosen by the
            // accepted flag.
            emailMsg.value = data.detail.ifBlank {
                if (data.accepted) "Сохранено ✓" else "Не удалось сохранить"
            }
        }
        is ApiResult.Error -> { emailOk.value = false; emailMsg.value = r.message }
    }
    emailSaving.value = false
}
