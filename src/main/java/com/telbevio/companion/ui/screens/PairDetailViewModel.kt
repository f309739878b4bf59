/*
 * Holds the pair-detail screen state and drives it from BotRepository calls. setSession selects
 * the session, shows a cached card and chart snapshot at once, then calls refresh. refresh fetches
 * the card, the pair's notifications, the chart and the PC status in sequence, then writes one
 * combined state. The chart is a server overview; detailHistory fetches a denser window and merges
 * it in, and toChart reapplies that window while the history id and marker revision stay the same.
 * removePair, transferPair and sendCommand send an action, then poll until the bot reports an
 * outcome, mirroring progress in ActionOverlay and in the sending and actionMsg fields.
 */
package com.telbevio.companion.ui.screens

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.telbevio.companion.data.ApiResult
import com.telbevio.companion.data.BotRepository
import com.telbevio.companion.data.ScreenCache
import com.telbevio.companion.data.api.ChartResponseDto
import com.telbevio.companion.data.api.TransferDto
import com.telbevio.companion.data.api.pairKey
import com.telbevio.companion.ui.chart.ChartData
import com.telbevio.companion.ui.chart.MarkerResolution
import com.telbevio.companion.ui.modeling.chartFromSnapshot
import com.telbevio.companion.ui.modeling.mergeHistoryChart
import com.telbevio.companion.ui.state.ActionOverlay
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.jsonPrimitive

/**
 * Poll interval for sendCommand only; removePair and transferPair use their own literal 2 s
 * delays.
 */
private const val COMMAND_POLL_MS = 2_000L
private const val COMMAND_WAIT_TRIES = 20 // 20 × 2 s = 40 s

/**
 * appContext may be null, in which case chart snapshots are neither loaded from nor saved to
 * ScreenCache.
 */
class PairDetailViewModel(
    private val botRepo: BotRepository,
    // Контекст — только для кэша снимка графика (офлайн-показ).
    private val appContext: Context? = null,
) : ViewModel() {

    /**
     * Only this class writes the flow; the UI observes the read-only view below.
     */
    private val _state = MutableStateFlow(PairDetailUiState())
    val state: StateFlow<PairDetailUiState> = _state

    // Идентификатор снимка истории, обзорный график и догруженное окно поверх него.
    private var historyId: String? = null
    /**
     * The last overview chart built by toChart; detailHistory refuses to run until it exists and
     * clamps requests to its time range.
     */
    private var overview: ChartData? = null
    /**
     * The parsed detail window, kept so toChart can merge it into the next overview of the same
     * pair.
     */
    private var detail: ChartData? = null
    /**
     * Window and resolution of the last requested detail load, used to skip repeat requests; both
     * are reset whenever the snapshot changes.
     */
    private var detailWindow: LongRange? = null
    private var detailResolution: MarkerResolution? = null
    /**
     * Only one detail load runs at a time; a new request cancels the previous one.
     */
    private var detailJob: Job? = null

    /** Идентификатор текущего снимка истории. */
    fun archiveRunId(): String? = historyId

    /** Загрузить точки в видимом окне с заданной подвыборкой. */
    fun detailHistory(
        start: Long,
        end: Long,
        budget: Int = 32,
    ) {
        // NaN bounds are turned into null when the request is built, so this overload sends no
        // low/high limits.
        detailHistory(start, end, MarkerResolution(budget, 32, Double.NaN, Double.NaN))
    }

    fun detailHistory(
        start: Long,
        end: Long,
        resolution: MarkerResolution,
    ) {
        // A detail load needs a snapshot id, a session and an overview, so nothing happens before
        // the first chart has been converted by toChart.
        val snapshot = historyId ?: return
        val session = _state.value.sessionId ?: return
        val base = overview ?: return
        if (end <= start) return
        // A request counts as already loaded only if both the resolution and the exact stored
        // window match.
        val alreadyLoaded = detailResolution == resolution &&
            detailWindow?.let { start == it.first && end == it.last } == true
        if (alreadyLoaded) return
        // Clamps the request to the overview's time span; for example, overview times 1000..5000
        // and a request for 800..3000 give 1000..3000. A window entirely outside the span ends
        // with first >= last and is dropped.
        val first = maxOf(base.times.first(), start)
        val last = minOf(base.times.last(), end)
        if (first >= last) return
        // The window is recorded before the request runs, so an identical call during the debounce
        // is skipped.
        detailWindow = first..last
        detailResolution = resolution
        detailJob?.cancel()
        // The 350 ms delay plus the cancellation above means only the last of rapid window changes
        // reaches the server.
        detailJob = viewModelScope.launch {
            // Дебаунс: частые изменения окна не запускают запрос на каждый шаг.
            delay(350)
            val response = botRepo.chartHistory(
                session,
                first,
                last,
                snapshot,
                markerBudget = resolution.columns,
                markerRows = resolution.rows,
                markerLow = resolution.low.takeIf { it.isFinite() },
                markerHigh = resolution.high.takeIf { it.isFinite() },
            )
            // Clearing the window lets the same window be requested again after a failure.
            if (response is ApiResult.Error) {
                detailWindow = null // повтор при следующем движении/возврате на экран
                return@launch
            }
            // Checked after the suspension because setSession or toChart may have switched the
            // snapshot or the session while the request was in flight.
            if (historyId != snapshot || _state.value.sessionId != session) return@launch
            val payload = (response as ApiResult.Success).data
            // The server must answer for the same history snapshot; a response for another
            // snapshot is ignored.
            if (payload["history_id"]?.jsonPrimitive?.content != snapshot) return@launch
            // Parse failures are swallowed, leaving the current chart unchanged.
            val exact = runCatching { chartFromSnapshot(payload) }
                .getOrNull() ?: return@launch
            // Другая пара или слишком большой ответ — не сливаем.
            if (exact.pair != base.pair || exact.size > 5_000) return@launch
            // Слияние — на Default-диспетчере, не в главном потоке.
            val merged = withContext(Dispatchers.Default) {
                // mergeHistoryChart combines the overview base with the exact window into the
                // chart that is shown.
                mergeHistoryChart(base, exact)
            }
            // Rechecked because the merge suspends too.
            if (historyId != snapshot || _state.value.sessionId != session) return@launch
            // Stored only after all checks pass, so toChart never merges a stale window.
            detail = exact
            _state.value = _state.value.copy(chart = merged)
        }
    }

    /**
     * Switching to a different session discards every piece of detail and history state; calling
     * it again with the same id keeps that state.
     */
    fun setSession(sessionId: String?, pairHint: String?) {
        if (_state.value.sessionId != sessionId) {
            detailJob?.cancel()
            detailWindow = null
            detail = null
            historyId = null
            overview = null
        }
        // Карточка из кэша списка сессий — если своей ещё нет.
        val warm = sessionId?.let { id ->
            ScreenCache.sessions?.firstOrNull { it.session_id == id }
        }
        // An existing card wins; the cached one only fills an empty slot.
        val previous = _state.value
        _state.value = previous.copy(
            sessionId = sessionId,
            pairHint = pairHint,
            card = previous.card ?: warm,
        )
        // Последний закэшированный график — сразу, без пустой карточки.
        if (sessionId != null && appContext != null && _state.value.chart == null) {
            val ctx = appContext
            viewModelScope.launch {
                val dto = withContext(Dispatchers.IO) {
                    ScreenCache.loadChart(ctx, sessionId)
                }
                // Rechecked after the IO read: refresh may already have set a chart, or the
                // session may have changed.
                if (dto != null && _state.value.chart == null &&
                    _state.value.sessionId == sessionId
                ) {
                    // Goes through toChart, which also sets historyId and overview, so
                    // detailHistory can work from the cached snapshot.
                    _state.value = _state.value.copy(chart = toChart(dto, warm?.pair ?: pairHint))
                }
            }
        }
        // Always refetches, even when cached data was shown.
        refresh(showSpinner = true)
    }

    /** Обзорный график из ответа сервера; догруженное окно той же пары вливается поверх. */
    private fun toChart(dto: ChartResponseDto, pair: String?): ChartData {
        val compact = dto.chart
        // Same run means the same history id and the same marker revision; any change drops the
        // loaded detail window, since its markers no longer match.
        val sameRun = historyId == compact.history_id &&
            overview?.markerRevision == compact.marker_revision
        if (!sameRun) {
            detailJob?.cancel()
            detailWindow = null
            detail = null
        }
        historyId = compact.history_id
        val overviewChart = ChartData.fromCompact(
            pair = dto.pair ?: compact.pair ?: pair ?: "",
            t0 = compact.t0,
            deltas = compact.dt,
            prices = compact.p,
            rawMarkers = compact.m,
            lastPrice = compact.last_price,
            generatedAt = compact.generated_at,
            levels = compact.lv,
            block = compact.blk,
            markerGroups = compact.marker_groups,
            markerRevision = compact.marker_revision,
            markerWindowStart = compact.marker_window_start,
            markerWindowEnd = compact.marker_window_end,
        )
        overview = overviewChart
        val open = detail
        // A detail window of the same pair is merged again so that a refresh does not revert to
        // the coarser overview; if the merge yields null, the plain overview is used.
        if (open != null && open.pair == overviewChart.pair) {
            mergeHistoryChart(overviewChart, open)?.let { return it }
        }
        return overviewChart
    }

    /**
     * Свежий снимок пары: карточка из sessions(), сделки пары из notifications(),
     * график из chart() и статус ПК из me().
     */
    fun refresh(showSpinner: Boolean = false) {
        // All calls run sequentially in one coroutine, and state is written once at the end; only
        // the spinner flag is set up front.
        viewModelScope.launch {
            if (showSpinner) _state.value = _state.value.copy(loading = true, error = null)
            val sessionId = _state.value.sessionId
            var card = _state.value.card
            // Keeps the first error met, in the order sessions, notifications, chart.
            var error: String? = null
            when (val sessions = botRepo.sessions()) {
                is ApiResult.Success -> card = sessions.data
                    .firstOrNull { it.session_id == sessionId }
                is ApiResult.Error -> error = sessions.message
            }
            val pair = card?.pair ?: _state.value.pairHint
            var trades = _state.value.trades
            // Сделки пары — уведомления по ключу пары (или по имени, если ключа нет).
            if (pair != null) {
                // Uses the card's pair key when a card exists, otherwise the plain pair name.
                val key = card?.pairKey() ?: pair
                when (val result = botRepo.notifications(pair = key, limit = 100)) {
                    is ApiResult.Success -> trades = result.data
                    is ApiResult.Error -> if (error == null) error = result.message
                }
            }
            var chart = _state.value.chart
            var chartAge = _state.value.chartAgeSec
            var chartInterval = _state.value.chartIntervalSec
            // Without a session id the chart request is skipped and the previous chart stays.
            sessionId?.let { sid ->
                when (val result = botRepo.chart(sid)) {
                    is ApiResult.Success -> {
                        chart = toChart(result.data, pair)
                        chartAge = result.data.age_seconds
                        // An interval of 0 or less is stored as null.
                        chartInterval = result.data.chart.ci.takeIf { it > 0 }
                        // Последний удачный снимок — в кэш.
                        appContext?.let { ctx ->
                            withContext(Dispatchers.IO) { ScreenCache.saveChart(ctx, sid, result.data) }
                        }
                    }
                    // 404 ошибкой не считается; прошлый снимок (если был) остаётся на месте.
                    is ApiResult.Error -> if (result.httpCode != 404 && error == null) error = result.message
                }
            }
            // Статус PC-агента — из me().
            var pcOnline = _state.value.pcOnline
            var pcBound = _state.value.pcBound
            // A failed me() call is silent and keeps the previous PC flags.
            botRepo.me().let {
                if (it is ApiResult.Success) {
                    pcOnline = it.data.pc_online
                    pcBound = it.data.pc_bound
                }
            }
            // Copies from the current state rather than the state at launch, so fields such as
            // sending or actionMsg, changed meanwhile, are kept.
            _state.value = _state.value.copy(
                loading = false,
                firstLoadDone = true,
                card = card,
                trades = trades,
                error = error,
                chart = chart,
                chartAgeSec = chartAge,
                chartIntervalSec = chartInterval,
                pcOnline = pcOnline,
                pcBound = pcBound,
            )
        }
    }

    /**
     * «Удалить пару»: бот продаёт остатки (если есть) и закрывает пару.
     * Ждём завершения запроса; onRemoved вызывается только после успешного удаления,
     * иначе остаёмся в деталке с причиной.
     */
    fun removePair(onRemoved: () -> Unit = {}) {
        // Without a session there is nothing to close, and no state changes.
        val id = _state.value.sessionId ?: return
        val pair = _state.value.pair ?: "пару"
        // Coin is the part before '/', for example "BTC" from "BTC/USDT"; a pair without '/' is
        // used whole.
        val coin = pair.substringBefore('/')
        // Есть ли монеты в позиции — от этого зависит текст оверлея.
        val hasCoins = (_state.value.card?.position_value_usdt ?: 0.0) > 0.0
        _state.value = _state.value.copy(sending = "REMOVE", actionMsg = "Удаляю $pair…")
        ActionOverlay.show("Удаляю $pair…")
        viewModelScope.launch {
            val first = botRepo.closePair(id)
            if (first is ApiResult.Error) {
                ActionOverlay.hide()
                _state.value = _state.value.copy(
                    sending = null, actionMsg = first.message, actionIsError = true,
                )
                return@launch
            }
            ActionOverlay.show(
                if (hasCoins) "Бот продаёт $coin и закрывает пару…"
                else "Бот закрывает пару…",
            )
            val requestId = (first as ApiResult.Success).data.request_id
            // До 150 опросов раз в 2 с, пока запрос не станет done или failed.
            var finalStatus: String? = null
            var finalDetail: String? = null
            // At most 150 polls every 2 s, so about 5 minutes; a failed tabRequests call still
            // uses up an attempt.
            for (attempt in 0 until 150) {
                delay(2_000L)
                val list = (botRepo.tabRequests() as? ApiResult.Success)?.data
                val req = list?.firstOrNull { it.id == requestId }
                if (req != null && (req.status == "done" || req.status == "failed")) {
                    finalStatus = req.status
                    finalDetail = req.detail
                    break
                }
            }
            ActionOverlay.hide()
            // Success requires a final status of "done", because the loop only stops on "done" or
            // "failed".
            val ok = finalStatus != null && finalStatus != "failed"
            val message = when {
                // A timeout is reported as an error, although the request may still finish on the
                // bot.
                finalStatus == null -> "Удаление ещё идёт — обновите экран через минуту"
                !ok -> "$pair не удалена: ${finalDetail ?: "бот не смог закрыть пару"}"
                else -> "Пара $pair удалена: ${finalDetail ?: ""}"
            }
            _state.value = _state.value.copy(sending = null, actionMsg = message, actionIsError = !ok)
            // The caller's onRemoved runs only on success; otherwise the screen reloads to show
            // the actual state.
            if (ok) onRemoved() else refresh()
        }
    }

    /**
     * «Перенести» пару на другое устройство.
     * Направление — противоположное текущему устройству карточки.
     */
    fun transferPair() {
        val sessionId = _state.value.sessionId ?: return
        val pair = _state.value.pair ?: "пару"
        // A card device of "pc" moves the pair to the server; any other value, or no card, moves
        // it to the PC.
        val toDevice = if (_state.value.card?.device == "pc") "server" else "pc"
        val where = if (toDevice == "pc") "на компьютер" else "на сервер"
        _state.value = _state.value.copy(sending = "TRANSFER", actionMsg = null)
        ActionOverlay.show("Готовлю перенос $pair…")
        viewModelScope.launch {
            val first = botRepo.transfer(sessionId, toDevice)
            if (first is ApiResult.Error) {
                ActionOverlay.hide()
                _state.value = _state.value.copy(
                    sending = null, actionMsg = first.message, actionIsError = true,
                )
                return@launch
            }
            val transferId = (first as ApiResult.Success).data.transfer_id
            // Этапы переноса отражаются в overlay; до 90 опросов раз в 2 с.
            var final: TransferDto? = null
            // At most 90 polls every 2 s, so about 3 minutes. The four listed statuses update the
            // overlay and keep polling; any other status ends the loop.
            for (attempt in 0 until 90) {
                delay(2_000L)
                val items = (botRepo.transfers() as? ApiResult.Success)?.data
                val item = items?.firstOrNull { it.id == transferId }
                if (item != null) {
                    final = item
                    when (item.status) {
                        "exporting" -> ActionOverlay.show("Упаковываю $pair…")
                        "requested" -> ActionOverlay.show("Бот ставит $pair на паузу…")
                        "importing" -> ActionOverlay.show("Принимаю $pair $where…")
                        "returning" -> ActionOverlay.show("Не получилось — возвращаю $pair на место…")
                        else -> break // остальные статусы — конечные
                    }
                }
            }
            ActionOverlay.hide()
            val item = final
            // Only "done" counts as success; "failed", "returned", an unknown status or a timeout
            // are all shown as errors.
            val (message, isError) = when (item?.status) {
                "done" -> "$pair теперь торгует ${if (toDevice == "pc") "на компьютере" else "на сервере"}" to false
                "failed" -> "Перенос $pair не удался: ${item?.detail ?: ""}" to true
                "returned" -> "$pair осталась на месте: ${item?.detail ?: "перенос не удался"}" to true
                else -> "Перенос $pair ещё идёт — обновите экран через минуту" to true
            }
            _state.value = _state.value.copy(sending = null, actionMsg = message, actionIsError = isError)
            // Refreshes whatever the outcome, so the card shows the device the pair actually ended
            // on.
            refresh()
        }
    }

    fun sendCommand(command: String) {
        // Any action in flight, including remove and transfer, blocks new commands.
        if (_state.value.sending != null) return
        val id = _state.value.sessionId
        val before = _state.value.card
        // The started flag before sending; a change from it also counts as confirmation.
        val baseline = before?.started
        val sent = when (command) {
            "RELOAD" -> "Перезагружаю: продаю остатки по рынку…"
            "STOP" -> "Останавливаю…"
            "START" -> "Отправляю команду СТАРТ…"
            else -> "Отправляю команду $command…"
        }
        _state.value = _state.value.copy(sending = command, actionMsg = sent, actionIsError = false)
        ActionOverlay.show(sent)
        viewModelScope.launch {
            val first = botRepo.sendCommand(command, id)
            if (first is ApiResult.Error) {
                ActionOverlay.hide()
                _state.value = _state.value.copy(
                    sending = null, actionMsg = first.message, actionIsError = true,
                )
                return@launch
            }
            ActionOverlay.show(
                when (command) {
                    "RELOAD" -> "Бот продаёт остатки и обнуляет состояние…"
                    "STOP" -> "Бот останавливает торговлю…"
                    "START" -> "Бот принимает команду СТАРТ…"
                    else -> "Бот выполняет $command…"
                },
            )
            // Команда принята — до 20 опросов раз в 2 с ждём, пока карточка
            // подтвердит ожидаемое состояние; для прочих команд ждать нечего.
            val expected: Boolean? = when (command) {
                "START" -> true
                "STOP" -> false
                "RELOAD" -> false
                else -> null
            }
            var confirmed = expected == null
            // Confirmation arrives when started equals the expected value, or differs from a known
            // baseline. For example, STOP with baseline true is confirmed once the card shows
            // false. For commands with no expected value the condition never holds, so all 20
            // rounds run.
            for (attempt in 0 until COMMAND_WAIT_TRIES) {
                delay(COMMAND_POLL_MS)
                // refresh only launches its own coroutine, so the card read below comes from
                // whichever earlier refresh has already finished.
                refresh()
                val now = _state.value.card?.started
                if (expected != null && (now == expected || (baseline != null && now != baseline))) {
                    confirmed = true
                    break
                }
            }
            // An unconfirmed command is shown as an error, although the command itself was
            // accepted.
            val result = if (confirmed) when (command) {
                "START" -> "Бот запущен"
                "STOP" -> "Бот остановлен"
                "RELOAD" -> "Перезагрузка выполнена: остатки проданы, состояние обнулено"
                else -> "Команда $command выполнена"
            } else {
                "Команда отправлена, но бот пока не подтвердил. Возможно, он занят или офлайн — состояние обновится само."
            }
            ActionOverlay.hide()
            _state.value = _state.value.copy(sending = null, actionMsg = result, actionIsError = !confirmed)
        }
    }

    /**
     * Builds the view model with the repository and optional context, for use with
     * ViewModelProvider.
     */
    class Factory(
        private val botRepo: BotRepository,
        private val appContext: Context? = null,
    ) : ViewModelProvider.Factory {
        /**
         * Returns PairDetailViewModel whatever modelClass asks for; the cast is unchecked.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            PairDetailViewModel(botRepo, appContext) as T
    }
}
