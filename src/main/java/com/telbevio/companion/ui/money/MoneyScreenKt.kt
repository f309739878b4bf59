package com.telbevio.companion.ui.money

import com.telbevio.companion.data.ApiResult
import com.telbevio.companion.data.BotRepository

private suspend fun saveEmail(
    repo: BotRepository,
    onSaved: () -> Unit,
    email: androidx.compose.runtime.MutableState<String>,
    msg: androidx.compose.runtime.MutableState<String>,
    busy: androidx.compose.runtime.MutableState<Boolean>,
) {
    val s = email.value.trim()
    when (val r = repo.setMexcEmail(s)) {
        is ApiResult.Success -> {
            msg.value = r.data.detail
            // The detail is shown even when not accepted; onSaved runs only on acceptance.
            if (r.data.accepted) onSaved()
        }
        is ApiResult.Error -> msg.value = r.message
    }
    // Reached after both success and error, so busy clears either way.
    busy.value = false
}
