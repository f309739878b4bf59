/*
 * Sends the trimmed MEXC key and secret as a profile update and mirrors the result into Compose
 * state; only a confirmed success also refreshes ExchangesCache through the same repository.
 */
package com.telbevio.companion.ui.screens

import androidx.compose.runtime.MutableState
import com.telbevio.companion.data.ApiResult
import com.telbevio.companion.data.BotRepository
import com.telbevio.companion.data.api.ProfileUpdateRequest
import com.telbevio.companion.data.api.ProfileUpdateResponse
import com.telbevio.companion.ui.state.ExchangesCache

suspend fun saveMexcKeys(
    repository: BotRepository,
    mexcKey: MutableState<String>,
    mexcSecret: MutableState<String>,
    saveOk: MutableState<Boolean>,
    saveMsg: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    when (val r = repository.updateProfile(
        ProfileUpdateRequest(mexc_api_key = mexcKey.value.trim(), mexc_api_secret = mexcSecret.value.trim()),
    )) {
        is ApiResult.Success -> {
            val data: ProfileUpdateResponse = r.data
            saveOk.value = data.success
            // On failure, the server's error text is shown, or a local fallback when that text is
            // null.
            saveMsg.value = if (data.success) "Ключ MEXC сохранён ✓"
            else data.error ?: "Не удалось сохранить"
            // Transport errors and rejected updates skip this refresh.
            if (data.success) ExchangesCache.refresh(repository)
        }
        is ApiResult.Error -> { saveOk.value = false; saveMsg.value = r.message }
    }
    // Cleared on both paths, after the result state is set.
    saving.value = false
}
