/*
 * Submits a transaction hash to the repository and writes the reply into caller-owned Compose
 * state, then clears busy and notifies.
 */
package com.telbevio.companion.ui.money

import androidx.compose.runtime.MutableState
import com.telbevio.companion.data.ApiResult
import com.telbevio.companion.data.BotRepository

/** Отправляет хеш транзакции. */
suspend fun topupBillingClaim(
    repo: BotRepository, onChanged: () -> Unit,
    txid: String, answer: MutableState<Pair<Boolean, String>?>,
    busy: MutableState<Boolean>,
) {
    // Surrounding whitespace is stripped, so a pasted hash with spaces is sent bare.
    val h = txid.trim()
    answer.value = when (val r = repo.billingClaim(h)) {
        is ApiResult.Success -> r.data.accepted to r.data.detail
        is ApiResult.Error -> false to r.message
    }
    // onChanged runs after both success and error.
    busy.value = false; onChanged()
}
