/*
 * Builds the home screen. HomeViewModel supplies the session list and the load flags; it refreshes
 * once on entry and then every HOME_POLL_MS while the screen stays composed, and presets and
 * notification prefs load once. A header row, an offline banner and a notice line sit above one of
 * three bodies: futures rows when FuturesMode is enabled, an empty-state panel when there are no
 * cards, and HomeCardsColumn otherwise. Restart state lives here as remembered MutableState
 * objects that HomeCardsColumn passes on. A non-null askRestartFor or a true showRestartHelp opens
 * the matching dialog drawn after the layout, and the add dialog reports back through onDone.
 */
package com.telbevio.companion.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telbevio.companion.data.ApiResult
import com.telbevio.companion.data.api.FuturesCard
import com.telbevio.companion.data.api.FuturesOverview
import com.telbevio.companion.data.api.NotifyPrefsDto
import com.telbevio.companion.data.api.SessionCardDto
import com.telbevio.companion.data.api.pairKey
import com.telbevio.companion.ui.components.NeonBackground
import com.telbevio.companion.ui.components.rememberBotRepository
import com.telbevio.companion.ui.futures.FuturesAccessSwitch
import com.telbevio.companion.ui.futures.FuturesMode
import com.telbevio.companion.ui.pairs.AddPairDialog
import com.telbevio.companion.ui.settings.PresetStore
import com.telbevio.companion.ui.theme.Montserrat
import com.telbevio.companion.ui.theme.NeonAmber
import com.telbevio.companion.ui.theme.NeonCyan
import com.telbevio.companion.ui.theme.NeonPanel
import com.telbevio.companion.ui.theme.NeonRed
import com.telbevio.companion.ui.theme.Orbitron
import com.telbevio.companion.ui.theme.TextMuted
import com.telbevio.companion.ui.theme.TextPrimary
import com.telbevio.companion.ui.theme.TextSecondary
import com.telbevio.companion.ui.tour.tourTarget
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Тихое обновление карточек, пока Главная на экране. */
private const val HOME_POLL_MS = 10_000L

/** Главная: карточки пар листаются вбок, под ними — портфель; «+ ПАРА» открывает добавление. */
@Composable
fun HomeScreen(
    padding: PaddingValues,
    onOpenPair: (String) -> Unit,
    onOpenFuture: (String) -> Unit,
) {
    val repo = rememberBotRepository()
    val context = LocalContext.current
    // viewModel returns the existing instance for this owner and uses the factory only on first
    // creation; the factory gets the application context, not the screen's.
    val vm: HomeViewModel = viewModel(factory = HomeViewModel.Factory(repo, context.applicationContext))
    val homeState = vm.state.collectAsState()
    val cards = homeState.value.sessions
    val scope = rememberCoroutineScope()
    val notifyPrefs = remember { mutableStateOf(NotifyPrefsDto()) }
    // Maps a pair key to the armed value the server accepted. In the restart dialog these entries
    // win over the card's restart_armed, and nothing here removes them.
    val restartOverride = remember { mutableStateOf<Map<String, Boolean>>(emptyMap()) }
    // A non-null card opens the restart dialog below, and clearing it closes the dialog.
    val askRestartFor = remember { mutableStateOf<SessionCardDto?>(null) }
    val showRestartHelp = remember { mutableStateOf(false) }
    var showAdd by remember { mutableStateOf(false) }
    var notice by remember { mutableStateOf<String?>(null) }
    var futures by remember { mutableStateOf<List<FuturesCard>>(emptyList()) }
    val presets by PresetStore.items.collectAsState()
    // The switch's check of futures availability also brings the cards that its mode lists.
    val loadFutures: suspend () -> ApiResult<FuturesOverview> = remember(repo) {
        { repo.futuresOverview().also { r -> (r as? ApiResult.Success)?.let { futures = it.data.cards } } }
    }

    // Runs once per entry into composition. Presets load first and the prefs request follows; if
    // that request fails, the NotifyPrefsDto defaults stay.
    LaunchedEffect(Unit) {
        PresetStore.load(context)
        (repo.notifyPrefs() as? ApiResult.Success)?.let { notifyPrefs.value = it.data }
    }
    // A separate effect, so polling does not wait on the prefs request. The endless loop stops
    // only when the effect is cancelled as the screen leaves composition, because delay is
    // cancellable.
    LaunchedEffect(Unit) {
        // Спиннер только без данных (кэш экрана уже показан — обновляем молча).
        vm.refresh(showSpinner = !homeState.value.firstLoadDone)
        while (true) {
            delay(HOME_POLL_MS)
            vm.refresh(showSpinner = false)
        }
    }
    // Набор, выбранный при добавлении пары, применяется, когда пара появилась в списке.
    LaunchedEffect(cards) {
        // The effect restarts whenever the card list changes by equality; an empty list starts
        // nothing.
        if (cards.isNotEmpty()) PresetStore.applyPendingInBackground(context, repo, cards)
    }

    NeonBackground {
        Column(Modifier.fillMaxSize().padding(padding)) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("ПАРЫ", color = TextPrimary,
                    style = TextStyle(fontSize = 16.sp, fontFamily = Orbitron, letterSpacing = 2.sp))
                Spacer(Modifier.weight(1f))
                // Tapping sets showAdd, which draws AddPairDialog at the end of this function.
                Text("+ ПАРА", color = NeonCyan,
                    modifier = Modifier.tourTarget("home_add").clickable { showAdd = true }.padding(8.dp),
                    style = TextStyle(fontSize = 13.sp, fontFamily = Orbitron, letterSpacing = 1.sp))
            }
            // The banner shows above whichever body is chosen, so cached cards stay visible
            // beneath it.
            if (homeState.value.offline) {
                Text("Нет связи с сервером — показаны последние данные", color = NeonAmber,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp),
                    style = TextStyle(fontSize = 11.sp, fontFamily = Montserrat))
            }
            notice?.let {
                // Tapping the notice clears it, and a later notice replaces any earlier one.
                Text(it, color = NeonCyan, modifier = Modifier.fillMaxWidth().clickable { notice = null }
                    .padding(horizontal = 18.dp, vertical = 4.dp),
                    style = TextStyle(fontSize = 11.sp, fontFamily = Montserrat))
            }
            Box(Modifier.padding(horizontal = 18.dp)) {
                FuturesAccessSwitch(load = loadFutures, onSwitch = { FuturesMode.enabled = !FuturesMode.enabled })
            }
            // Created before the branch, so it is remembered on every pass and the card position
            // survives while the futures list or empty panel is shown.
            val pagerState = rememberPagerState { cards.size }
            // Futures mode takes precedence: while it is enabled, the pair cards are hidden even
            // if some exist, and each row opens its future by id.
            if (FuturesMode.enabled) futures.forEach { f ->
                Text("ФЬЮЧЕРСЫ · ${f.symbol} · ${f.status}", color = TextSecondary,
                    modifier = Modifier.fillMaxWidth().clickable { onOpenFuture(f.id) }
                        .padding(horizontal = 18.dp, vertical = 6.dp),
                    style = TextStyle(fontSize = 11.sp, fontFamily = Orbitron, letterSpacing = 1.sp))
            } else if (cards.isEmpty()) {
                HomeEmpty(homeState.value, onAdd = { showAdd = true })
            } else {
                // selectedIdx is clamped because currentPage can lag behind a shrinking list. For
                // example, 4 cards dropping to 2 with currentPage 3 gives 1. The scroll state is
                // remembered inside this branch, so it resets whenever another body replaces the
                // cards.
                HomeCardsColumn(
                    homeScroll = rememberScrollState(),
                    pagerState = pagerState,
                    cards = cards,
                    selectedIdx = pagerState.currentPage.coerceIn(0, cards.size - 1),
                    onOpenPair = onOpenPair,
                    scope = scope,
                    repo = repo,
                    restartOverride = restartOverride,
                    notifyPrefs = notifyPrefs,
                    askRestartFor = askRestartFor,
                    showRestartHelp = showRestartHelp,
                    homeState = homeState,
                )
            }
        }
    }

    askRestartFor.value?.let { card ->
        val key = card.pairKey()
        // A stored override wins over card.restart_armed, and the dialog offers the opposite of
        // the current armed value.
        val armed = restartOverride.value[key] ?: card.restart_armed
        // Keyed on the card, so busy starts false for each new card; while true it disables the
        // confirm button during the request.
        var busy by remember(card) { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { askRestartFor.value = null },
            title = { Text(if (armed) "Не закрывать ${card.pair ?: ""}?" else "Закрыть ${card.pair ?: ""} после цикла?",
                style = TextStyle(fontSize = 16.sp, fontFamily = Orbitron)) },
            text = { Text(
                if (armed) "Пара останется и будет торговать дальше."
                else "Бот дождётся продажи, всё продаст и уберёт пару. Пока ждёт — точка мигает.",
                style = TextStyle(fontSize = 13.sp, fontFamily = Montserrat)) },
            confirmButton = {
                TextButton(enabled = !busy, onClick = {
                    busy = true
                    scope.launch {
                        // When there is no pair key, the session id is sent instead and no
                        // override is stored afterwards, so the dialog keeps using the card's own
                        // value.
                        val r = repo.setRestartAfterCycle(key ?: card.session_id, !armed)
                        // Success requires both a Success result and success in its data. Anything
                        // else posts the error message, or a fixed text when the result is not an
                        // Error.
                        if (r is ApiResult.Success && r.data.success) {
                            if (key != null) restartOverride.value = restartOverride.value + (key to !armed)
                        } else {
                            notice = (r as? ApiResult.Error)?.message ?: "Сервер не принял команду"
                        }
                        // The dialog closes whether or not the command succeeded.
                        askRestartFor.value = null
                    }
                }) { Text(if (armed) "Не закрывать" else "Закрыть после цикла") }
            },
            dismissButton = { TextButton(onClick = { askRestartFor.value = null }) { Text("Отмена") } },
            containerColor = NeonPanel, titleContentColor = TextPrimary, textContentColor = TextSecondary,
        )
    }
    if (showRestartHelp.value) {
        AlertDialog(
            onDismissRequest = { showRestartHelp.value = false },
            title = { Text("Закрыть после цикла", style = TextStyle(fontSize = 16.sp, fontFamily = Orbitron)) },
            text = { Text(
                "Нажми на точку состояния карточки: бот дождётся продажи, всё продаст и уберёт пару. " +
                    "Взведённая точка мигает; повторное нажатие отменяет.",
                style = TextStyle(fontSize = 13.sp, fontFamily = Montserrat)) },
            confirmButton = { TextButton(onClick = { showRestartHelp.value = false }) { Text("Понятно") } },
            containerColor = NeonPanel, titleContentColor = TextPrimary, textContentColor = TextSecondary,
        )
    }
    // Pairs already shown are passed by key, and cards without a key are dropped. onDone closes
    // the dialog, posts its text as the notice and refreshes without a spinner.
    if (showAdd) {
        AddPairDialog(
            alreadyOpen = cards.mapNotNull { it.pairKey() },
            onDone = { text ->
                showAdd = false
                notice = text
                vm.refresh(showSpinner = false)
            },
            onDismiss = { showAdd = false },
            presets = presets,
        )
    }
}

@Composable
private fun HomeEmpty(state: HomeUiState, onAdd: () -> Unit) {
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
            // The loading text wins even over an error, and an error wins over offline. For
            // example, firstLoadDone true, loading false and an error set shows the error in red.
            val text = when {
                !state.firstLoadDone || state.loading -> "Загружаю пары…"
                state.error != null -> state.error
                state.offline -> "Нет связи с сервером"
                else -> "Пар пока нет. Добавь первую — бот начнёт следить за ней."
            }
            Text(text, color = if (state.error != null) NeonRed else TextMuted,
                style = TextStyle(fontSize = 13.sp, fontFamily = Montserrat))
            // The add button appears once loading has ended, including alongside an error or
            // offline text.
            if (state.firstLoadDone && !state.loading) {
                Spacer(Modifier.height(16.dp))
                Text("+ ДОБАВИТЬ ПАРУ", color = NeonCyan, modifier = Modifier.clickable { onAdd() }.padding(10.dp),
                    style = TextStyle(fontSize = 13.sp, fontFamily = Orbitron, letterSpacing = 1.sp))
            }
        }
    }
}
