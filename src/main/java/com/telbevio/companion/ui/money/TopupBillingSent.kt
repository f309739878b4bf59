/*
 * Reports a sent amount to the bot and stores its reply, an accepted flag plus text, in
 * caller-owned state.
 */
package com.telbevio.companion.ui.money

import androidx.compose.runtime.MutableState
import com.telbevio.companion.data.ApiResult
import com.telbevio.companion.data.BotRepository

/** Сообщает боту о переводе суммы. */
suspend fun topupBillingSent(
    repo: BotRepository, v: Double, onChanged: () -> Unit,
    answer: MutableState<Pair<Boolean, String>?>, busy: MutableState<Boolean>,
) {
    answer.value = when (val r = repo.billingSent(v)) {
        is ApiResult.Success -> r.data.accepted to r.data.detail
        is ApiResult.Error -> false to r.message
    }
    // busy is cleared only after answer is set, on either outcome.
    busy.value = false; onChanged()
}
