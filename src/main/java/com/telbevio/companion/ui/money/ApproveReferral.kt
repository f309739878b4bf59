/*
 * Sends an approve decision for the row's login, records the outcome in note, then bumps tick.
 */
package com.telbevio.companion.ui.money

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.telbevio.companion.data.ApiResult
import com.telbevio.companion.data.BotRepository
import com.telbevio.companion.data.api.ReferralRowDto

internal suspend fun approveReferral(
    repo: BotRepository,
    c: ReferralRowDto,
    note: MutableState<Pair<Boolean, String>?>,
    tick: MutableIntState,
) {
    val r = repo.adminReferralDecide(c.login, true)
    // Success gives the server's ok flag and detail, while Error gives false with its message, so
    // note is never null afterwards.
    note.value =
        when (r) {
            is ApiResult.Success -> r.data.ok to r.data.detail
            is ApiResult.Error -> false to r.message
        }
    // Runs after note is set, giving tick a new value on every call even when note repeats.
    tick.intValue = tick.intValue + 1
}
