/*
 * Sends a reject decision (false) for the row's login, records the outcome in note, then bumps
 * tick.
 */
package com.telbevio.companion.ui.money

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.telbevio.companion.data.ApiResult
import com.telbevio.companion.data.BotRepository
import com.telbevio.companion.data.api.ReferralRowDto

internal suspend fun rejectReferral(
    repo: BotRepository,
    c: ReferralRowDto,
    note: MutableState<Pair<Boolean, String>?>,
    tick: MutableIntState,
) {
    val r = repo.adminReferralDecide(c.login, false)
    // Success maps to the server's ok and detail, and Error maps to false plus its message.
    note.value =
        when (r) {
            is ApiResult.Success -> r.data.ok to r.data.detail
            is ApiResult.Error -> false to r.message
        }
    // Increments on every call, whether the request succeeded or failed.
    tick.intValue = tick.intValue + 1
}
