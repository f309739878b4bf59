/*
 * Sends a capital increase to the bot, then polls the queued command and puts the outcome in
 * resultState. Progress appears through ActionOverlay, which the finally block hides even if a
 * call throws. Only on success does it reload capital info, clear the input and call onDone.
 */
package com.telbevio.companion.ui.screens

import androidx.compose.runtime.MutableState
import com.telbevio.companion.data.ApiResult
import com.telbevio.companion.data.BotRepository
import com.telbevio.companion.data.api.CapitalInfoDto
import com.telbevio.companion.ui.state.ActionOverlay
import kotlinx.coroutines.delay
import java.util.Locale

internal suspend fun submitCapital(
    repo: BotRepository,
    sessionId: String,
    amount: Double,
    onDone: () -> Unit,
    info: CapitalInfoDto,
    resultState: MutableState<Pair<Boolean, String>?>,
    infoState: MutableState<CapitalInfoDto?>,
    textState: MutableState<String>,
) {
    ActionOverlay.show("Отправляю боту…")
    try {
        when (val r = repo.addCapital(sessionId, amount)) {
            is ApiResult.Success -> {
                ActionOverlay.show("Бот добавляет капитал…")
                var res: Pair<Boolean, String>? = null
                val commandId = r.data.command_id
                // Poll the queued command up to 25 times, waiting 2 seconds before each check
                repeat(25) {
                    // Once res is set, later iterations skip both the delay and the poll, so
                    // waiting tops out near 50 seconds.
                    if (res == null) {
                        delay(2_000)
                        val poll = repo.commandResult(commandId)
                        if (poll is ApiResult.Success && poll.data.done) {
                            // Only ok == true counts as success; false or null is a refusal, shown
                            // with the bot's error text when present.
                            res = if (poll.data.ok == true)
                                true to "✓ Капитал увеличен до ${f2(info.tab_capital + amount)} USDT"
                            else false to (poll.data.error ?: "Бот отказал")
                        }
                    }
                }
                // A null res means no poll reported done, so the command may still be queued.
                resultState.value = res ?: (false to "Бот пока не ответил — проверь через минуту, команда в очереди")
            }
            is ApiResult.Error -> resultState.value = false to r.message
        }
    } finally {
        ActionOverlay.hide()
    }
    // A failed capitalInfo reload keeps the old infoState but still clears the text and calls
    // onDone.
    if (resultState.value?.first == true) {
        val newInfo = repo.capitalInfo(sessionId)
        if (newInfo is ApiResult.Success) infoState.value = newInfo.data
        textState.value = ""
        onDone()
    }
}

/** Две цифры после точки: 150.0 → "150.00". */
internal fun f2(v: Double): String = "%.2f".format(Locale.US, v)
