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
    currentlyOn: Boolean,
    notifyPrefs: MutableState<NotifyPrefsDto>
) {
    // Every tunable key gets the same value, the inverse of currentlyOn: true sets each to false.
    val updates = NOTIFY_TUNABLE.associateWith { !currentlyOn }
    val payload = NotifyPrefsUpdateRequest(
        tz_offset_min = deviceTzOffsetMin(),
        pair = pair,
        events = updates
    )
    val result = repo.saveNotifyPrefs(payload)
    // On any other result notifyPrefs keeps its old value and nothing is reported.
    if (result is ApiResult.Success) {
        notifyPrefs.value = result.data
    }
}

/** События, которые можно выключить для пары (колокольчик карточки переключает их все разом). */
internal val NOTIFY_TUNABLE: Collection<String> =
    listOf("buy", "sell", "psc_buy", "psc_sell", "psc_stop", "command", "pair")

/**
 * Звонит ли телефон по паре [key]: хоть одно из [NOTIFY_TUNABLE] включено (своя запись пары ▸
 * запись "" ▸ defaults). null — у пары нет своих настроек.
 */
internal fun notifyOnFor(prefs: NotifyPrefsDto, key: String?): Boolean? {
    val own = prefs.pairs[key ?: return null] ?: return null
    return NOTIFY_TUNABLE.any { own[it] ?: prefs.pairs[""]?.get(it) ?: prefs.defaults[it] ?: true }
}
