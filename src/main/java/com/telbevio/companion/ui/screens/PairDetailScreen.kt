/*
 * Renders a pair's detail screen and every dialog it can open, plus small shared pieces: a confirm
 * dialog, a capital dialog, the deals list, chips, status strips and number formatting. Live state
 * comes from PairDetailViewModel unless a ready state is passed in, which marks demo mode. Dialog
 * flags are remembered MutableState values handed to PairDetailLayout, and the dialog block after
 * NeonBackground reads them to show the matching dialog. Modeling has its own ModelingViewModel
 * keyed by the session id. Chart clicks and viewport requests go to it or to the pair view model,
 * depending on whether the modeling view is showing.
 */
package com.telbevio.companion.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telbevio.companion.data.ApiResult
import com.telbevio.companion.data.BotRepository
import com.telbevio.companion.data.api.CapitalInfoDto
import com.telbevio.companion.data.api.SessionCardDto
import com.telbevio.companion.data.api.pairKey
import com.telbevio.companion.ui.chart.ChartHelpDialog
import com.telbevio.companion.ui.chart.ChartHint
import com.telbevio.companion.ui.chart.ChartLegend
import com.telbevio.companion.ui.chart.ChartMarker
import com.telbevio.companion.ui.chart.ExecutionDialog
import com.telbevio.companion.ui.chart.MarkerDetailsDialog
import com.telbevio.companion.ui.chart.MarkerGroupDialog
import com.telbevio.companion.ui.chart.PriceChart
import com.telbevio.companion.ui.chart.loadExecutionDetails
import com.telbevio.companion.ui.chart.markerPageFromJson
import com.telbevio.companion.ui.components.NeonBackground
import com.telbevio.companion.ui.components.NeonTextField
import com.telbevio.companion.ui.components.rememberBotRepository
import com.telbevio.companion.ui.components.rememberSessionStore
import com.telbevio.companion.ui.modeling.ModelingPanel
import com.telbevio.companion.ui.modeling.ModelingViewModel
import com.telbevio.companion.ui.modeling.factualComparison
import com.telbevio.companion.ui.modeling.modelExecutionMarkers
import com.telbevio.companion.ui.pairs.RemovePairDialog
import com.telbevio.companion.ui.state.ExchangesCache
import com.telbevio.companion.ui.theme.Montserrat
import com.telbevio.companion.ui.theme.NeonAmber
import com.telbevio.companion.ui.theme.NeonBg
import com.telbevio.companion.ui.theme.NeonCyan
import com.telbevio.companion.ui.theme.NeonGreen
import com.telbevio.companion.ui.theme.NeonPanel
import com.telbevio.companion.ui.theme.NeonRed
import com.telbevio.companion.ui.theme.Orbitron
import com.telbevio.companion.ui.theme.ShareTechMono
import com.telbevio.companion.ui.theme.TextMuted
import com.telbevio.companion.ui.theme.TextPrimary
import com.telbevio.companion.ui.theme.TextSecondary
import com.telbevio.companion.ui.tour.Tour
import com.telbevio.companion.ui.tour.tourTarget
import java.math.BigDecimal
import java.math.MathContext
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Экран пары: шапка, график и вкладки «Сделки» / «Моделирование» / «Сводка».
 * С готовым [state] (показ в туре) экран ничего не грузит и команд не шлёт.
 */
@Composable
fun PairDetailScreen(
    padding: PaddingValues,
    sessionId: String?,
    onBack: () -> Unit,
    onPairSettings: () -> Unit = {},
    onOpenTour: (() -> Unit)? = null,
    state: PairDetailUiState? = null,
) {
    // The same repository feeds both view models and the direct calls made by the
    // close-after-cycle, capital and marker-group dialogs.
    val repo = rememberBotRepository()
    val context = LocalContext.current
    // A passed-in state marks demo mode, which skips session loading, modeling entry and chart
    // binding, the exchange refresh, viewport history requests and execution-detail loading.
    val isDemo = state != null
    // Keyed by session id, so each pair gets its own view model within the owner, and the factory
    // receives the application context rather than the activity.
    val vm: PairDetailViewModel = viewModel(
        key = "pair-detail-$sessionId",
        factory = PairDetailViewModel.Factory(repo, context.applicationContext),
    )
    // Reruns when sessionId or demo mode changes. In demo mode the view model is not pointed at a
    // session, and its state is unused because ui takes the passed state.
    LaunchedEffect(sessionId, isDemo) { if (!isDemo) vm.setSession(sessionId, null) }
    val live by vm.state.collectAsState()
    val ui = state ?: live
    // Falls back from the argument to the state's own id, so sid is non-null for the modeling key
    // and the repository calls.
    val sid = sessionId ?: ui.sessionId ?: ""
    // Null until the store's flow first emits, and later passed to the layout as accountKey.
    val login by rememberSessionStore().loginFlow.collectAsState(initial = null)
    // Only the close-after-cycle confirm uses this scope, so its request keeps running after that
    // dialog has been hidden.
    val scope = rememberCoroutineScope()

    // Tab index: 1 is modeling (it starts modelVm), and 2 holds START, STOP and RELOAD according
    // to the tour effect below.
    val detailTab = remember { mutableStateOf(0) }
    // The demo pair shows the tab holding the tour step's target: START, STOP and RELOAD are on «Сводка».
    LaunchedEffect(Tour.step) { if (isDemo) detailTab.value = if (Tour.step?.target in setOf("pair_start", "pair_stop", "pair_reload")) 2 else 0 }
    // The flags live here rather than in the layout, so the dialogs drawn after NeonBackground can
    // read what the layout's controls set.
    val confirmRemovePair = remember { mutableStateOf(false) }
    val askClose = remember { mutableStateOf(false) }
    val showCloseHelp = remember { mutableStateOf(false) }
    val showCapital = remember { mutableStateOf(false) }
    val holdingOriginal = remember { mutableStateOf(false) }
    val showChartHelp = remember { mutableStateOf(false) }
    val chartWindow = remember { mutableStateOf<LongRange?>(null) }
    val chartFullscreen = remember { mutableStateOf(false) }
    val openPosition = remember { mutableStateOf(false) }
    val confirmTransfer = remember { mutableStateOf(false) }
    val confirmAction = remember { mutableStateOf<String?>(null) }
    // Null means card.restart_armed decides. It is set only after a successful request, and from
    // then on it takes precedence over the card for the rest of this composition.
    var restartOverride by remember { mutableStateOf<Boolean?>(null) }
    // The Boolean records whether the marker came from the modeling view, which picks
    // ExecutionDialog over MarkerDetailsDialog at the end.
    var selectedMarker by remember { mutableStateOf<Pair<ChartMarker, Boolean>?>(null) }
    var selectedGroup by remember { mutableStateOf<SelectedChartGroup?>(null) }
    // The last visible chart window reported through onChartWindow. It bounds the modeling period
    // and the factual comparison, and both get null bounds until the chart reports one.
    var lastWindow by remember { mutableStateOf<LongRange?>(null) }

    // Keyed by sid, so switching pairs gives a separate modeling view model built for that pair.
    val modelVm: ModelingViewModel = viewModel(key = "modeling-$sid", factory = ModelingViewModel.Factory(repo, sid))
    val modelState by modelVm.state.collectAsState()
    // Entering tab 1 outside demo starts modeling. Leaving the tab triggers nothing here.
    LaunchedEffect(detailTab.value) { if (detailTab.value == 1 && !isDemo) modelVm.enter() }
    // The modeling runs over the pair's chart: bound once the snapshot's history bounds are in.
    LaunchedEffect(detailTab.value, ui.chart != null, modelState.history) {
        // The keys watch only whether a chart exists, not which one, so a new chart object
        // arriving while one is already present does not rebind. Window changes are not a key
        // either, and the panel's onSelectPeriod rebinds for those.
        if (detailTab.value == 1 && !isDemo && ui.chart != null && modelState.history != null) {
            modelVm.bindChart(ui.chart, lastWindow?.first, lastWindow?.last)
        }
    }
    // A newly bound chart drops the snapshot that no longer describes it (bindChart); the snapshot
    // is then loaded again for that chart, so the first trial calculates.
    val unsnapped = modelState.chartHash != null && modelState.snapshotId == null
    // Keyed on the Boolean, so the refresh fires when unsnapped turns true rather than on every
    // recomposition.
    LaunchedEffect(unsnapped) { if (unsnapped) modelVm.refreshChart() }
    // While holdingOriginal is true, the real chart is shown even on the modeling tab.
    val showActual = holdingOriginal.value
    // True only on tab 1 while the original is not held. It decides the shown chart and where
    // marker clicks, group run ids and viewport requests are routed.
    val modelView = detailTab.value == 1 && !showActual
    // On the modeling view this falls back to the pair's chart until modeling produces a display
    // chart.
    val visibleChart = if (modelView) modelState.displayChart ?: ui.chart else ui.chart
    // A window exists only when both bounds are set. For example, start 100 and end 200 give
    // 100..200, while a missing end gives null.
    val modelWindow = modelState.chartStart?.let { s -> modelState.chartEnd?.let { e -> s..e } }
    // Recomputed only when the card, chart or last window changes.
    val factual = remember(ui.card, ui.chart, lastWindow) {
        factualComparison(ui.card, ui.chart, lastWindow?.first, lastWindow?.last)
    }
    // Passed into the layout so the tabs can place it. The first flag sets compact mode and the
    // second requests a single field. A clicked modeling event becomes the first marker built from
    // it and is opened as a model marker.
    val panel: @Composable (Boolean, Boolean) -> Unit = { compact, short ->
        ModelingPanel(
            vm = modelVm,
            state = modelState,
            compact = compact,
            singleField = short,
            onSelectPeriod = { modelVm.bindChart(ui.chart, lastWindow?.first, lastWindow?.last) },
            factual = factual,
            showActual = showActual,
            onEvent = { ev -> modelExecutionMarkers(listOf(ev)).firstOrNull()?.let { selectedMarker = it to true } },
        )
    }
    // Picks the KuCoin entry from the shared exchanges cache. The value is null until the cache
    // holds that entry, and it is passed to the KuCoin start dialog as is.
    val kcs = ExchangesCache.data.collectAsState().value?.exchanges?.firstOrNull { it.id == "kucoin" }?.kcs
    // Refreshes the cache only for a KuCoin card outside demo, and reruns when the card's exchange
    // changes.
    LaunchedEffect(ui.card?.exchange) { if (ui.card?.exchange == "kucoin" && !isDemo) ExchangesCache.refresh(repo) }

    NeonBackground {
        val card = ui.card
        // Without a card the layout is not built. The screen shows a back link, the pair name and
        // one status line.
        if (card == null) {
            Column(Modifier.fillMaxSize().padding(padding).padding(16.dp)) {
                Text("←  Назад", color = NeonCyan, style = TextStyle(fontFamily = ShareTechMono, fontSize = 13.sp),
                    modifier = Modifier.clickable { onBack() }.padding(vertical = 4.dp))
                Spacer(Modifier.height(24.dp))
                Text(ui.pair ?: "Пара", color = TextPrimary, style = TextStyle(fontFamily = Orbitron, fontSize = 20.sp))
                Spacer(Modifier.height(8.dp))
                // An error wins. Otherwise firstLoadDone separates a pair that is gone from a load
                // still in progress.
                Text(
                    ui.error ?: if (ui.firstLoadDone) "Пара не найдена — возможно, она уже удалена" else "загрузка…",
                    color = if (ui.error != null) NeonRed else TextMuted, fontSize = 12.sp, fontFamily = Montserrat,
                )
                // The result of the last action is shown in green, or in red when actionIsError is
                // set.
                ui.actionMsg?.let { Text(it, color = if (ui.actionIsError) NeonRed else NeonGreen, fontSize = 12.sp, fontFamily = Montserrat) }
            }
        } else {
            val online = card.online
            // BoxWithConstraints supplies the size that PairDetailLayout uses to choose its wide,
            // short or stacked arrangement.
            BoxWithConstraints(
                Modifier.fillMaxSize().padding(padding).padding(horizontal = 14.dp, vertical = 8.dp),
            ) {
                // closeArmed prefers the local override over the card, onOpenTour replaces pair
                // settings when given, and canSend is false while ui.sending holds a value.
                // selectGroup takes the run id from modeling history in the modeling view and from
                // the archive otherwise. It keeps only visible markers whose time lies in the
                // group's inclusive start..end.
                PairDetailLayout(
                    detailTab = detailTab,
                    card = card,
                    state = ui,
                    online = online,
                    isDemo = isDemo,
                    onBack = onBack,
                    running = card.started,
                    onOpenSettings = onOpenTour ?: onPairSettings,
                    confirmRemovePair = confirmRemovePair,
                    closeArmed = restartOverride ?: card.restart_armed,
                    title = ui.pair ?: "Пара",
                    accent = NeonRed,
                    askClose = askClose,
                    showCloseHelp = showCloseHelp,
                    sessionId = sid,
                    showCapital = showCapital,
                    visibleChart = visibleChart,
                    holdingOriginal = holdingOriginal,
                    modelState = modelState,
                    modelWindow = modelWindow,
                    selectMarker = { m -> selectedMarker = m to modelView },
                    onChartWindow = { s, e -> lastWindow = s..e },
                    onMarkerViewport = { s, e, res ->
                        if (isDemo) Unit else if (modelView) modelVm.detailHistory(s, e, res) else vm.detailHistory(s, e, res)
                    },
                    selectGroup = { g ->
                        val runId = if (modelView) modelState.history?.run_id else vm.archiveRunId()
                        val local = visibleChart?.markers.orEmpty().filter { it.time in g.start..g.end }
                        selectedGroup = SelectedChartGroup(g, runId, local, modelView)
                    },
                    showActual = showActual,
                    showChartHelp = showChartHelp,
                    chartWindow = chartWindow,
                    chartFullscreen = chartFullscreen,
                    accountKey = login ?: "",
                    panel = panel,
                    openPosition = openPosition,
                    canSend = ui.sending == null,
                    confirmTransfer = confirmTransfer,
                    confirmAction = confirmAction,
                ).invoke(this)
            }
        }
    }

    // A fallback used inside the dialog sentences, separate from the title fallback above.
    val pair = ui.pair ?: "пару"
    val card = ui.card
    // Holds the command waiting for confirmation. Dismissing clears it, and confirming clears it
    // before sending. Any command other than START or STOP gets the reload title, body and button.
    confirmAction.value?.let { cmd ->
        val dismiss = { confirmAction.value = null }
        // Starting a KuCoin pair uses its own dialog fed with the cached kcs value. All other
        // cases share ConfirmDialog.
        if (cmd == "START" && card?.exchange == "kucoin") {
            KcsStartDialog(pair, kcs, onStart = { dismiss(); vm.sendCommand(cmd) }, onDismiss = dismiss)
        } else {
            val (title, body) = when (cmd) {
                "START" -> "Запустить $pair?" to "Бот начнёт торговать по текущим настройкам."
                "STOP" -> "Остановить $pair?" to "Бот перестанет покупать. Купленные монеты останутся, продажа по плану сохранится."
                else -> "Перезагрузить $pair?" to "Бот продаст остатки по рынку и обнулит состояние цикла. Отменить это нельзя."
            }
            ConfirmDialog(title, body, confirm = when (cmd) { "START" -> "СТАРТ"; "STOP" -> "СТОП"; else -> "ПЕРЕЗАГРУЗИТЬ" },
                onConfirm = { dismiss(); vm.sendCommand(cmd) }, onDismiss = dismiss)
        }
    }
    if (confirmRemovePair.value) {
        // Hands onBack to the view model as onRemoved, and passes the coins' USDT value for the
        // dialog to show.
        RemovePairDialog(
            pair = pair,
            onConfirm = { confirmRemovePair.value = false; vm.removePair(onRemoved = onBack) },
            onDismiss = { confirmRemovePair.value = false },
            coinsUsdt = card?.position_value_usdt,
        )
    }
    if (confirmTransfer.value) {
        // Any device value other than pc, including a missing card, counts as the server, so the
        // offer is to move the pair to the computer.
        val toPc = card?.device != "pc"
        ConfirmDialog(
            "Перенести $pair ${if (toPc) "на компьютер" else "на сервер"}?",
            "Бот поставит пару на паузу, упакует её состояние и продолжит торговлю на новом месте.",
            confirm = "ПЕРЕНЕСТИ",
            onConfirm = { confirmTransfer.value = false; vm.transferPair() },
            onDismiss = { confirmTransfer.value = false },
        )
    }
    if (askClose.value && card != null) {
        // Reading the override first makes a just-confirmed toggle show its new state. The request
        // sends the opposite of armed and is addressed by pairKey, or by session_id when pairKey
        // gives null.
        val armed = restartOverride ?: card.restart_armed
        ConfirmDialog(
            if (armed) "Не закрывать $pair?" else "Закрыть $pair после цикла?",
            if (armed) "Пара останется и будет торговать дальше."
            else "Бот дождётся продажи, всё продаст и уберёт пару. Пока ждёт — точка мигает.",
            confirm = if (armed) "Не закрывать" else "Закрыть после цикла",
            onConfirm = {
                askClose.value = false
                scope.launch {
                    val r = repo.setRestartAfterCycle(card.pairKey() ?: card.session_id, !armed)
                    // The override changes only when the call succeeds and its body also reports
                    // success. Otherwise the state stays as it was, and no message is shown.
                    if (r is ApiResult.Success && r.data.success) restartOverride = !armed
                }
            },
            onDismiss = { askClose.value = false },
        )
    }
    if (showCloseHelp.value) {
        // A null onDismiss gives an info dialog with a single button, which closes it.
        ConfirmDialog(
            "Закрыть после цикла",
            "Нажми на точку состояния: бот дождётся продажи, всё продаст и уберёт пару. " +
                "Взведённая точка мигает; повторное нажатие отменяет.",
            confirm = "Понятно", onConfirm = { showCloseHelp.value = false }, onDismiss = null,
        )
    }
    // Needs the raw sessionId argument rather than sid, so the dialog opens only for a known
    // session. vm.refresh is handed down as onDone.
    if (showCapital.value && sessionId != null) {
        CapitalDialog(repo, sessionId, onDone = { vm.refresh() }, onDismiss = { showCapital.value = false })
    }
    if (openPosition.value) {
        // Missing prices and value show a dash and missing buy counts show 0. Without a card the
        // body reads «Нет данных».
        ConfirmDialog(
            "Открытая позиция",
            card?.let { c ->
                "Стоимость монет: ${c.position_value_usdt?.let { f2(it) } ?: "—"} USDT\n" +
                    "Средняя цена покупки: ${c.avg_buy_price?.let { fmtNum(it) } ?: "—"}\n" +
                    "Покупок в цикле: ${c.cycle_buys ?: 0} · PSC: ${c.psc_buys ?: 0}\n" +
                    "Продажа по: ${c.sell_price?.let { fmtNum(it) } ?: "—"}"
            } ?: "Нет данных",
            confirm = "Закрыть", onConfirm = { openPosition.value = false }, onDismiss = null,
        )
    }
    if (showChartHelp.value) ChartHelpDialog(onDismiss = { showChartHelp.value = false })
    if (chartFullscreen.value) {
        // A full-width dialog showing the same visible chart at a fixed 320dp. Its clicks follow
        // the inline chart's routing, with group markers filtered from this chart's own list.
        Dialog(onDismissRequest = { chartFullscreen.value = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Column(Modifier.fillMaxSize().background(NeonBg).padding(14.dp)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(ui.pair ?: "", color = TextPrimary, style = TextStyle(fontFamily = Orbitron, fontSize = 15.sp), modifier = Modifier.weight(1f))
                    Text("✕", color = NeonCyan, fontSize = 18.sp, modifier = Modifier.clickable { chartFullscreen.value = false }.padding(6.dp))
                }
                visibleChart?.let { cd ->
                    PriceChart(
                        data = cd,
                        height = 320.dp,
                        onMarkerClick = { m -> selectedMarker = m to modelView },
                        onGroupClick = { g ->
                            val runId = if (modelView) modelState.history?.run_id else vm.archiveRunId()
                            selectedGroup = SelectedChartGroup(g, runId, cd.markers.filter { it.time in g.start..g.end }, modelView)
                        },
                    )
                }
                Spacer(Modifier.height(8.dp))
                ChartLegend()
                Spacer(Modifier.height(4.dp))
                ChartHint()
            }
        }
    }
    // Local markers are passed for model groups or when there is no run id. Otherwise local is
    // null and pages come from repo.historyMarkers for the group's range and run, using the time
    // and key the dialog supplies. An error result is returned unchanged. Picking a marker closes
    // this dialog and opens the marker dialog with the group's model flag.
    selectedGroup?.let { sel ->
        MarkerGroupDialog(
            group = sel.group,
            local = if (sel.model || sel.runId == null) sel.markers else null,
            load = { time, key ->
                when (val r = repo.historyMarkers(sid, sel.group.start, sel.group.end, sel.runId, time, key)) {
                    is ApiResult.Success -> markerPageFromJson(r.data)
                    is ApiResult.Error -> r
                }
            },
            onMarker = { m -> selectedGroup = null; selectedMarker = m to sel.model },
            onDismiss = { selectedGroup = null },
        )
    }
    selectedMarker?.let { (marker, model) ->
        if (model) {
            // Model markers open ExecutionDialog in model mode and load nothing.
            ExecutionDialog(marker, ui.pair ?: "", onDismiss = { selectedMarker = null }, model = true)
        } else {
            // The archive run id is read during composition. Without it, or in demo,
            // MarkerDetailsDialog gets no loader.
            val runId = vm.archiveRunId()
            MarkerDetailsDialog(
                marker = marker,
                pair = ui.pair ?: "",
                load = if (isDemo || runId == null) null else ({ loadExecutionDetails(repo, sid, runId, marker) }),
                onDismiss = { selectedMarker = null },
            )
        }
    }
}

@Composable
private fun ConfirmDialog(
    title: String,
    body: String,
    confirm: String,
    onConfirm: () -> Unit,
    onDismiss: (() -> Unit)?,
) {
    // With a null onDismiss there is no Отмена button, and back or an outside tap runs onConfirm.
    // With a handler, both dismissal and Отмена call it.
    AlertDialog(
        onDismissRequest = onDismiss ?: onConfirm,
        title = { Text(title, style = TextStyle(fontSize = 16.sp, fontFamily = Orbitron)) },
        text = { Text(body, style = TextStyle(fontSize = 13.sp, fontFamily = Montserrat, lineHeight = 19.sp)) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirm) } },
        dismissButton = onDismiss?.let { d -> { TextButton(onClick = d) { Text("Отмена") } } },
        containerColor = NeonPanel, titleContentColor = TextPrimary, textContentColor = TextSecondary,
    )
}

/** Диалог «Добавить капитал»: сколько сейчас, сколько свободно, ввод суммы и ответ бота. */
@Composable
private fun CapitalDialog(repo: BotRepository, sessionId: String, onDone: () -> Unit, onDismiss: () -> Unit) {
    // info, result and text are MutableState objects rather than delegated vars, because
    // submitCapital receives them as arguments.
    val info = remember { mutableStateOf<CapitalInfoDto?>(null) }
    val result = remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    val text = remember { mutableStateOf("") }
    var loadError by remember { mutableStateOf<String?>(null) }
    // While a submit runs, this disables the field and both buttons and ignores outside dismissal.
    // It is reset after submitCapital returns.
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Loads capital info once per session id. Until it arrives, the add button stays disabled and
    // a loading line or the error is shown.
    LaunchedEffect(sessionId) {
        when (val r = repo.capitalInfo(sessionId)) {
            is ApiResult.Success -> info.value = r.data
            is ApiResult.Error -> loadError = r.message
        }
    }
    // A comma is read as the decimal point, so 12,5 becomes 12.5. Text such as 1.2.3 parses to
    // null, which disables the add button.
    val amount = text.value.replace(',', '.').toDoubleOrNull()
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text("Добавить капитал", style = TextStyle(fontSize = 16.sp, fontFamily = Orbitron)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                info.value?.let { d ->
                    Text("Капитал пары: ${f2(d.tab_capital)} USDT · свободно: ${f2(d.free_usdt)} USDT",
                        style = TextStyle(fontSize = 13.sp, fontFamily = Montserrat))
                    // The recommendation appears only when positive, and in amber when the info
                    // reports short.
                    if (d.recommended > 0) Text("Рекомендуем добавить: ${f2(d.recommended)} USDT",
                        color = if (d.short) NeonAmber else TextMuted, style = TextStyle(fontSize = 12.sp, fontFamily = Montserrat))
                } ?: Text(loadError ?: "загрузка…", color = if (loadError != null) NeonRed else TextMuted, fontSize = 12.sp)
                // Input keeps only digits, dots and commas, so 1a2,5 becomes 12,5 and a minus sign
                // can never be typed.
                NeonTextField(
                    value = text.value,
                    onValueChange = { v -> text.value = v.filter { it.isDigit() || it == '.' || it == ',' } },
                    placeholder = "Сумма, USDT",
                    enabled = !busy,
                    keyboardType = KeyboardType.Decimal,
                    modifier = Modifier.testTag("capital-amount"),
                )
                // The pair holds success first and the message second: green for success, red for
                // failure.
                result.value?.let { (ok, msg) ->
                    Text(msg, color = if (ok) NeonGreen else NeonRed, style = TextStyle(fontSize = 12.sp, fontFamily = Montserrat))
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !busy && info.value != null && amount != null && amount > 0,
                onClick = {
                    val d = info.value ?: return@TextButton
                    busy = true
                    result.value = null
                    scope.launch {
                        // Receives the info captured at click time together with the result, info
                        // and text states, plus onDone.
                        submitCapital(repo, sessionId, amount ?: 0.0, onDone, d, result, info, text)
                        busy = false
                    }
                },
            ) { Text("Добавить") }
        },
        dismissButton = { TextButton(enabled = !busy, onClick = onDismiss) { Text("Закрыть") } },
        containerColor = NeonPanel, titleContentColor = TextPrimary, textContentColor = TextSecondary,
    )
}

/** Вкладка «Сделки»: уведомления бота по этой паре, новые сверху. */
@Composable
internal fun DealsTab(state: PairDetailUiState) {
    // With no trades, firstLoadDone separates an empty history from a load in progress. Both
    // branches carry the pair_trades tour target.
    if (state.trades.isEmpty()) {
        Text(
            if (state.firstLoadDone) "Сделок пока нет" else "загрузка…",
            color = TextMuted, fontSize = 12.sp, fontFamily = Montserrat, modifier = Modifier.padding(top = 14.dp).tourTarget("pair_trades"),
        )
        return
    }
    LazyColumn(Modifier.fillMaxSize().padding(top = 8.dp).tourTarget("pair_trades"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Keyed by trade id, so rows keep their identity as new trades arrive. Ids must be unique,
        // because LazyColumn rejects duplicate keys.
        items(state.trades, key = { it.id }) { t ->
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(NeonPanel.copy(alpha = 0.6f)).padding(10.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // buy is green, sell is red, and any other side uses the plain text color.
                    Text(t.title, color = when (t.side) { "buy" -> NeonGreen; "sell" -> NeonRed; else -> TextPrimary },
                        style = TextStyle(fontFamily = Montserrat, fontSize = 13.sp), modifier = Modifier.weight(1f))
                    // Replacing T with a space and keeping 16 characters cuts a
                    // yyyy-MM-ddTHH:mm:ss stamp down to date and minutes.
                    Text(t.timestamp.replace('T', ' ').take(16), color = TextMuted, style = TextStyle(fontFamily = ShareTechMono, fontSize = 10.sp))
                }
                Text(t.body, color = TextSecondary, style = TextStyle(fontFamily = Montserrat, fontSize = 12.sp))
            }
        }
    }
}

/** Маленькая «?» рядом со статусом: открывает подсказку. */
@Composable
internal fun HintDot(onClick: () -> Unit) {
    // A 14dp circle with a faint cyan fill, the whole of which is tappable.
    Box(
        Modifier.padding(start = 4.dp).size(14.dp).clip(CircleShape).background(NeonCyan.copy(alpha = 0.14f)).clickable { onClick() },
        contentAlignment = Alignment.Center,
    ) { Text("?", color = NeonCyan, fontSize = 9.sp) }
}

/** Кнопка «+ КАПИТАЛ»; подсвечена, когда бот ждёт капитала. */
@Composable
internal fun CapitalButton(highlight: Boolean, onClick: () -> Unit) {
    // Highlighting switches to amber, and the background uses the same color at 12% alpha.
    val color = if (highlight) NeonAmber else NeonCyan
    Text(
        "+ КАПИТАЛ",
        color = color,
        style = TextStyle(fontFamily = Orbitron, fontSize = 11.sp, letterSpacing = 1.sp),
        modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(color.copy(alpha = 0.12f))
            .clickable { onClick() }.padding(horizontal = 8.dp, vertical = 4.dp),
    )
}

/** Число без лишних нулей: крупные — до 2 знаков, мелкие — до 6 значащих. */
internal fun fmtNum(v: Double): String {
    // NaN and infinities print as a dash.
    if (!v.isFinite()) return "—"
    // From 100 up keeps 2 decimals, from 1 to below 100 keeps 4, and below 1 keeps 6 significant
    // digits. For example, 1234.567 gives 1234.57, 3.14159 gives 3.1416, and 0.000123456789 gives
    // 0.000123457.
    val bd = if (kotlin.math.abs(v) >= 1) BigDecimal.valueOf(v).setScale(if (kotlin.math.abs(v) >= 100) 2 else 4, java.math.RoundingMode.HALF_UP)
    else BigDecimal.valueOf(v).round(MathContext(6))
    // toPlainString avoids exponent notation after stripping, so 100.00 prints as 100 rather than
    // 1E+2.
    return bd.stripTrailingZeros().toPlainString()
}

/** Цвет знака: плюс — зелёный, минус — красный, ноль и нет данных — обычный. */
internal fun signColor(v: Double?): Color = when {
    // Zero is treated like missing data and gets no sign color.
    v == null || v == 0.0 -> TextPrimary
    v > 0 -> NeonGreen
    else -> NeonRed
}

@Composable
internal fun StatChip(label: String, value: String, valueColor: Color = TextPrimary, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so its size and placement apply outside the clip,
    // background and padding.
    Column(
        modifier.clip(RoundedCornerShape(10.dp)).background(NeonPanel.copy(alpha = 0.7f)).padding(horizontal = 10.dp, vertical = 8.dp),
    ) {
        Text(label, color = TextMuted, style = TextStyle(fontFamily = Montserrat, fontSize = 10.sp))
        Text(value, color = valueColor, style = TextStyle(fontFamily = ShareTechMono, fontSize = 14.sp))
    }
}

/** Пауза между покупками, пока она идёт. */
@Composable
internal fun IntervalStrip(card: SessionCardDto) {
    // Shows nothing unless interval_active is exactly true, so null counts as inactive.
    if (card.interval_active != true) return
    // Seconds become whole minutes rounded down, so 299 gives 4. Missing seconds drop the
    // remaining-time part.
    val left = card.interval_left_sec?.let { " · осталось ${(it / 60).toInt()} мин" } ?: ""
    Text(
        "Пауза между покупками" + left + if (card.interval_extended == true) " (продлена)" else "",
        color = NeonAmber, style = TextStyle(fontFamily = Montserrat, fontSize = 11.sp),
        modifier = Modifier.padding(top = 6.dp),
    )
}

/** Чего бот ждёт сейчас (капитала, цены и т. п.). */
@Composable
internal fun WaitStrip(card: SessionCardDto) {
    // Nothing is shown without wait_text, and only the capital kind is drawn in amber.
    val text = card.wait_text ?: return
    Text(text, color = if (card.wait_kind == "capital") NeonAmber else TextSecondary,
        style = TextStyle(fontFamily = Montserrat, fontSize = 11.sp), modifier = Modifier.padding(top = 6.dp))
}

/** Метка места торговли: ПК или сервер. */
@Composable
internal fun DeviceTag(onPc: Boolean) {
    // The pc tag is amber and the server tag cyan, each on a 12% alpha background of the same
    // color.
    val color = if (onPc) NeonAmber else NeonCyan
    Text(
        if (onPc) "ПК" else "СЕРВЕР",
        color = color,
        style = TextStyle(fontFamily = Orbitron, fontSize = 10.sp, letterSpacing = 1.sp),
        modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(color.copy(alpha = 0.12f)).padding(horizontal = 6.dp, vertical = 2.dp),
    )
}
