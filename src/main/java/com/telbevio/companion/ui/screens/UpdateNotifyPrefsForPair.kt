package com.telbevio.companion.ui.screens

import androidx.compose.runtime.MutableState
import com.telbevio.companion.data.ApiResult
import com.telbevio.companion.data.BotRepository
import com.telbevio.companion.data.api.NotifyPrefsDto
import com.telbevio.companion.data.api.NotifyPrefsUpdateRequest
import com.telbevio.companion.ui.settings.deviceTzOffsetMin

internal suspend fun updateNotifyPrefsForPair(
    repo: BotRepository,
    pair: String,
    now: Boolean,
    notifyPrefs: MutableState<NotifyPrefsDto?>
) {
    // Every tunable key gets the same value, the inverse of now: now = true sets each to false.
    val updates = NOTIFY_TUNABLE.associateWith { !now }
    val payload = NotifyPrefsUpdateRequest(
        tz_offset_min = deviceTzOffsetMin(),
        pair = pair,
        pair_updates = updates
    )
    val result = repo.saveNotifyPrefs(payload)
    // On any other result notifyPrefs keeps its old value and nothing is reported.
    if (result is ApiResult.Success) {
        homeScreenLambda16(notifyPrefs, result.data)
    }
}
