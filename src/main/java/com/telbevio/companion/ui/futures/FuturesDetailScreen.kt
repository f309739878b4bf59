/*
 * Shows one futures card. FuturesScreen takes the id from the navigation entry and passes it to
 * FuturesDetailScreen. That screen polls the repository for the card, loads other chart intervals
 * on demand, and sends pause, resume and close commands. Two LaunchedEffects own the loading: one
 * re-reads the detail and restarts whenever reloadTick changes, and the other fetches a chart only
 * for a non-strategy interval. After a successful command, send bumps reloadTick so the card
 * refreshes at once; closing goes through a confirmation dialog first.
 */
package com.telbevio.companion.ui.futures

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.telbevio.companion.data.ApiResult
import com.telbevio.companion.data.api.FuturesChartResponse
import com.telbevio.companion.data.api.FuturesCommandRequest
import com.telbevio.companion.data.api.FuturesDetail
import com.telbevio.companion.ui.components.NeonBackground
import com.telbevio.companion.ui.components.NeonButton
import com.telbevio.companion.ui.components.NeonButtonStyle
import com.telbevio.companion.ui.components.rememberBotRepository
import com.telbevio.companion.ui.theme.neonAmber
import com.telbevio.companion.ui.theme.neonCyan
import com.telbevio.companion.ui.theme.textPrimary
import com.telbevio.companion.ui.theme.textSecondary
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.UUID

/** Маршрут futures/{id} в NavHost: тот же экран карточки, id — из аргумента маршрута. */
@Composable
fun FuturesScreen(navController: NavHostController) {
    // The back-stack entry is captured once, on first composition. A missing id argument becomes
    // an empty string rather than null.
    val entry = remember { navController.currentBackStackEntry }
    FuturesDetailScreen(
        futureId = entry?.arguments?.getString("id").orEmpty(),
        onBack = { navController.popBackStack() },
    )
}

/** Фьючерсная карточка: сводка, график, счёт и команды карточке. */
@Composable
fun FuturesDetailScreen(futureId: String, onBack: () -> Unit) {
    val repository = rememberBotRepository()
    val scope = rememberCoroutineScope()
    // State keyed by futureId resets when the id changes. reloadTick, busy, message, chartLoading,
    // chartError and the two dialog flags are not keyed, so they carry over.
    var detail by remember(futureId) { mutableStateOf<FuturesDetail?>(null) }
    var error by remember(futureId) { mutableStateOf<String?>(null) }
    var refreshFailed by remember(futureId) { mutableStateOf(false) }
    var reloadTick by remember { mutableIntStateOf(0) }
    var interval by remember(futureId) { mutableStateOf<Int?>(null) }
    var chart by remember(futureId) { mutableStateOf<FuturesChartResponse?>(null) }
    var chartLoading by remember { mutableStateOf(false) }
    var chartError by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var confirmClose by remember { mutableStateOf(false) }
    var demoOpen by remember { mutableStateOf(false) }

    // Карточка перечитывается каждые 15 секунд и сразу после команды. Ошибка после первой
    // загрузки не стирает карточку, а помечает котировки (refreshFailed).
    LaunchedEffect(futureId, reloadTick) {
        // The loop never ends on its own. It stops only when the effect is cancelled, which
        // happens when futureId or reloadTick changes or the screen leaves composition. The
        // restarted effect fetches immediately.
        while (true) {
            // A success after failures clears both error and refreshFailed, so the stale mark
            // disappears on the next good read.
            when (val result = repository.futuresDetail(futureId)) {
                is ApiResult.Success -> {
                    detail = result.data
                    error = null
                    refreshFailed = false
                }
                is ApiResult.Error -> if (detail == null) error = result.message else refreshFailed = true
            }
            delay(15000L)
        }
    }

    // Интервал стратегии рисуется из detail.candles, другие периоды грузятся отдельно.
    LaunchedEffect(futureId, interval) {
        // A null interval means no period has been picked, so nothing is fetched.
        val minutes = interval ?: return@LaunchedEffect
        // This check uses detail as it is when the effect starts; detail is not a key, so a card
        // that arrives later does not rerun it. Example: with a strategy interval of 15, choosing
        // 60 fetches a chart, while choosing 15 skips the request.
        if (minutes == strategyChartInterval(detail?.card)) return@LaunchedEffect
        chartLoading = true
        chartError = null
        // An error leaves the previous chart in place and only sets chartError. chartLoading is
        // cleared on either outcome.
        when (val result = repository.futuresChart(futureId, minutes)) {
            is ApiResult.Success -> chart = result.data
            is ApiResult.Error -> chartError = result.message
        }
        chartLoading = false
    }

    fun send(action: String, confirmed: Boolean = false) {
        // Without a loaded card the command is dropped silently, and busy is never set.
        val card = detail?.card ?: return
        // busy is set before the coroutine launches and is passed as loading to every command
        // button. It is reset after either result.
        busy = true
        message = null
        scope.launch {
            // Each call gets a fresh random request_id. expected_position_id is sent only with
            // confirmed commands: a confirmed close carries the current position id, or null when
            // no position is open. Pause and resume always send null.
            val request = FuturesCommandRequest(
                action = action,
                request_id = UUID.randomUUID().toString(),
                confirmed = confirmed,
                expected_position_id = card.position?.id.takeIf { confirmed },
            )
            when (val result = repository.futuresCommand(card.id, request)) {
                is ApiResult.Success -> {
                    // A reply with accepted false still counts as Success here; only the message
                    // differs.
                    message = if (result.data.accepted) "Команда принята" else "Команда не принята"
                    // Bumping reloadTick restarts the detail effect, so the card is refetched at
                    // once instead of waiting out the 15 seconds.
                    reloadTick++
                }
                is ApiResult.Error -> message = result.message
            }
            busy = false
        }
    }

    NeonBackground(showGrid = false) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onBack, modifier = Modifier.testTag("futures_back")) {
                    Text("← Назад", color = neonCyan)
                }
                Spacer(Modifier.weight(1f))
                detail?.card?.let { ModeBadge(it.mode) }
            }
            // Copying detail into a local val lets Kotlin smart-cast it to non-null, which a
            // delegated var cannot be.
            val loaded = detail
            if (loaded == null) {
                Text(error ?: "Загружаем карточку…", color = if (error != null) neonAmber else textSecondary)
                // Retry bumps reloadTick, which restarts the polling effect with an immediate
                // fetch.
                if (error != null) TextButton(onClick = { reloadTick++ }) { Text("Повторить") }
            } else {
                val card = loaded.card
                Text(
                    "${card.symbol} · ${card.strategy_name} · x${card.leverage}",
                    color = textPrimary,
                    style = MaterialTheme.typography.titleMedium,
                )
                // refreshFailed is passed along, so the summary receives the flag that marks a
                // failed later read.
                FuturesSummary(card, refreshFailed)
                FuturesChartSection(
                    detail = loaded,
                    selectedInterval = interval,
                    onIntervalChange = { interval = it },
                    chart = chart,
                    chartLoading = chartLoading,
                    chartError = chartError,
                )
                FuturesAccount(card)
                // Only «active» shows a pause button and only «paused» shows a resume button; any
                // other status shows neither.
                when (card.status) {
                    "active" -> NeonButton("Пауза новых входов", onClick = { send("pause") }, loading = busy,
                        modifier = Modifier.testTag("futures_pause"))
                    "paused" -> NeonButton("Возобновить", onClick = { send("resume") }, loading = busy,
                        modifier = Modifier.testTag("futures_resume"))
                }
                // This button only raises the confirmation dialog; the command itself is sent from
                // the dialog's confirm button.
                if (card.status != "closed") {
                    NeonButton("Закрыть карточку", onClick = { confirmClose = true }, loading = busy,
                        style = NeonButtonStyle.Danger, modifier = Modifier.testTag("futures_close"))
                }
                message?.let { Text(it, color = textSecondary, fontSize = 14.sp, modifier = Modifier.testTag("futures_message")) }
            }
            // «Bybit Demo настраивается отдельно в разделе фьючерсов» (ApiKeysCard).
            TextButton(onClick = { demoOpen = true }, modifier = Modifier.testTag("futures_demo_keys")) {
                Text("Ключи Bybit Demo", color = neonCyan)
            }
        }
    }

    if (confirmClose) {
        AlertDialog(
            onDismissRequest = { confirmClose = false },
            title = { Text("Закрыть карточку?") },
            text = { Text("Открытая позиция будет закрыта, новых входов не будет.") },
            confirmButton = {
                TextButton(onClick = { confirmClose = false; send("close", confirmed = true) },
                    modifier = Modifier.testTag("futures_close_confirm")) { Text("Закрыть") }
            },
            dismissButton = { TextButton(onClick = { confirmClose = false }) { Text("Отмена") } },
        )
    }
    // The demo-keys dialog does not depend on the card. Its button sits outside the loaded branch,
    // so the dialog can open before any card has loaded.
    if (demoOpen) FuturesDemoConnectionDialog(onDismiss = { demoOpen = false })
}
