/*
 * Drives a modeling screen. It loads a settings snapshot and execution rules from a reader, binds
 * a price chart, turns the edited settings into a validated request, and sends it for calculation
 * together with a control run built from the snapshot's own values. All screen data sits in one
 * StateFlow. Snapshot, rules, chart and calculation work each run in their own Job with a revision
 * counter, so a newer call makes the older call's late result be dropped. Automatic calculation
 * starts only through schedule(), and only once the snapshot, the rules and a chart hash are all
 * in place. Top-level helpers validate and step field values, match results to requests, turn
 * events into markers, and fingerprint, restrict and merge chart data.
 */
package com.telbevio.companion.ui.modeling

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.telbevio.companion.data.ApiResult
import com.telbevio.companion.data.BotRepository
import com.telbevio.companion.data.api.ModelingRequest
import com.telbevio.companion.ui.chart.ChartData
import com.telbevio.companion.ui.chart.MarkerResolution
import com.telbevio.companion.ui.settings.ALL_SETTING_FIELDS
import com.telbevio.companion.ui.settings.FieldKind
import com.telbevio.companion.ui.settings.PRESET_KEYS
import com.telbevio.companion.ui.settings.SETTING_FIELD_BY_KEY
import com.telbevio.companion.ui.settings.SettingsPreset
import java.math.BigDecimal
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import com.telbevio.companion.data.api.ModelingEvent
import com.telbevio.companion.data.api.ModelingResult
import com.telbevio.companion.ui.chart.ChartMarker
import com.telbevio.companion.ui.chart.ChartMarkerGroup
import com.telbevio.companion.ui.chart.MarkerType
import com.telbevio.companion.ui.settings.SettingField
import com.telbevio.companion.ui.settings.settingStep
import java.math.RoundingMode
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.TreeMap
import kotlin.math.max
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull

/**
 * Holds the modeling screen state for one session; the session string is passed unchanged to every
 * reader call.
 */
class ModelingViewModel(
    private val reader: ModelingReader,
    private val session: String,
) : ViewModel() {
    /**
     * Every change is written as a copy of the current value, so fields that a method does not
     * touch carry over.
     */
    private val _state = MutableStateFlow(ModelingState())
    val state: StateFlow<ModelingState> = _state

    /**
     * Holds the running calculation; clearCalculation cancels it and bumps revision, so even a
     * response that is already on its way is ignored.
     */
    private var job: Job? = null
    private var snapshotJob: Job? = null
    private var chartJob: Job? = null
    private var rulesJob: Job? = null
    private var detailJob: Job? = null
    /**
     * Stores the clamped window and resolution of the last detail request so an identical repeat
     * is skipped; detailWindow is set back to null on failure so the same window can be asked for
     * again.
     */
    private var detailWindow: LongRange? = null
    private var detailResolution: MarkerResolution? = null
    /**
     * Bumped only by clearCalculation; calculate captures it and drops its outcome after each
     * suspension if it has moved on.
     */
    private var revision = 0L
    private var chartRevision = 0L
    private var snapshotRevision = 0L
    private var rulesRevision = 0L
    /**
     * These three flags are ORed by loading() into the single loading field of the state.
     */
    private var snapshotLoading = false
    private var rulesLoading = false
    private var calculationLoading = false
    /**
     * schedule does nothing until one of these is true: automatic is set by startAutomatic and
     * enter, hasCalculated by the first calculate call.
     */
    private var automatic = false
    private var hasCalculated = false
    private var boundSnapshot: String? = null

    /**
     * Has to run after any of the three loading flags changes, because the state field is not
     * derived from them on its own.
     */
    private fun loading() {
        _state.value = _state.value.copy(
            loading = snapshotLoading || rulesLoading || calculationLoading,
        )
    }

    fun startAutomatic() {
        automatic = true
        schedule()
    }

    private fun schedule() {
        // Automatic runs need a trial state, no snapshot or rules load in progress, and a bound
        // chart hash; bindChart with an empty or unusable chart leaves chartHash null, which
        // blocks all scheduling.
        if ((!automatic && !hasCalculated) || !_state.value.isTrial || snapshotLoading || rulesLoading || _state.value.chartHash == null) return
        // Under automatic mode a blank rule starts a rules load unless the user has edited the
        // rules; loadRules calls schedule again when it succeeds, so the calculation follows the
        // rules.
        if (automatic && _state.value.rules.values.any(String::isBlank)) {
            if (!_state.value.rulesEdited) loadRules()
            return
        }
        calculate(debounce = true)
    }

    /**
     * Drops any calculation and detail view, then bumps snapshotRevision so a snapshot response
     * still on its way from an earlier call is discarded at the check below.
     */
    fun load(refreshOnly: Boolean = false) {
        clearCalculation()
        _state.value = _state.value.copy(candleHint = null)
        detailJob?.cancel()
        detailWindow = null
        snapshotJob?.cancel()
        snapshotRevision++
        val captured = snapshotRevision
        snapshotLoading = true
        loading()
        snapshotJob = viewModelScope.launch {
            val response = reader.snapshot(session)
            if (captured != snapshotRevision) return@launch
            when (response) {
                is ApiResult.Success -> {
                    // PAIR fields are left out, and a key counts as present only when its config
                    // entry is a JSON primitive; everything else editable is listed in missing.
                    val editable = ALL_SETTING_FIELDS.filter { it.kind != FieldKind.PAIR }
                    val values = editable.mapNotNull { field ->
                        (response.data.config[field.key] as? JsonPrimitive)?.content?.let { field.key to it }
                    }.toMap()
                    val missing = ALL_SETTING_FIELDS.filter {
                        it.kind != FieldKind.PAIR && it.key !in values
                    }
                    val old = _state.value
                    // A chart that fails to parse becomes null here and turns into the
                    // missing-chart error below instead of throwing.
                    val data = runCatching { response.data.chart?.let { chartFromSnapshot(it) } }.getOrNull()
                    // Начальный капитал истории важнее значения вкладки из снимка.
                    val historicalCapital = (response.data.history?.initial_capital ?: values["tab_capital"])
                        ?.toBigDecimalOrNull()
                        ?.takeIf { it.signum() > 0 }
                        ?.stripTrailingZeros()
                        ?.toPlainString()
                        .orEmpty()
                    // tab_capital is replaced only when the snapshot value is positive and
                    // numerically different; for example tab_capital "100.0" against history "100"
                    // compares equal and stays, history "250" replaces it with "250", and
                    // tab_capital "0" is never replaced.
                    val snapped = if (
                        historicalCapital.isNotBlank() &&
                        values["tab_capital"]?.toBigDecimalOrNull()?.signum() == 1 &&
                        values["tab_capital"]?.toBigDecimalOrNull()?.compareTo(BigDecimal(historicalCapital)) != 0
                    ) {
                        values + ("tab_capital" to historicalCapital)
                    } else {
                        values
                    }
                    // A refresh keeps the original values loaded the first time, so reset and the
                    // control run still point at the first snapshot.
                    val source = if (refreshOnly && old.original.isNotEmpty()) old.original else snapped.toMap()
                    // On the first load, edits and a non-blank capital entered before the snapshot
                    // arrived are laid over the snapshot values; after that the draft is kept as
                    // it stands.
                    val shown = if (old.original.isEmpty()) snapped + old.draft + listOfNotNull(old.capital.takeIf { it.isNotBlank() }?.let { "tab_capital" to it }).toMap() else old.draft
                    // Capital and initial capital take the historical value only on the first
                    // load, and capital only if the user has not typed one.
                    val carried = if (old.original.isEmpty() && old.capital.isBlank()) historicalCapital else old.capital
                    val carriedInitial = if (old.original.isEmpty()) historicalCapital else old.initialCapital
                    // The missing-chart or missing-snapshot-id error takes priority over the list
                    // of missing fields.
                    _state.value = old.copy(
                        original = source,
                        draft = shown,
                        exchange = response.data.exchange,
                        pair = response.data.pair,
                        updatedAt = if (refreshOnly && old.original.isNotEmpty()) old.updatedAt else response.data.updated_at,
                        error = if (data == null || response.data.snapshot_id == null) {
                            "Сервер не передал снимок графика. Обновите цены"
                        } else if (missing.isEmpty()) {
                            null
                        } else {
                            "В снимке нет: ${missing.joinToString { it.label }}"
                        },
                        capital = carried,
                        initialCapital = carriedInitial,
                        sourceChart = data,
                        snapshotId = response.data.snapshot_id,
                        chartUpdatedAt = response.data.chart_updated_at,
                        history = response.data.history,
                        displayChart = null,
                    )
                }
                is ApiResult.Error -> _state.value = _state.value.copy(
                    error = if (response.httpCode == 404) {
                        "На сервере ещё нет моделирования или снимка этой пары"
                    } else {
                        // A 404 gets its own message; any other error shows the reader's message.
                        response.message
                    },
                )
            }
            // Runs after both success and error, so the loading flag clears and a calculation can
            // be scheduled; a discarded response returns earlier and leaves the flag to the newer
            // load.
            snapshotLoading = false
            loading()
            schedule()
        }
    }

    /**
     * Turns on automatic mode, loading the snapshot first if no chart is known yet.
     */
    fun enter() {
        automatic = true
        if (_state.value.sourceChart == null) load() else schedule()
    }

    fun refreshChart() = load(refreshOnly = true)

    /**
     * Builds a resolution with budget columns, 32 rows and NaN price bounds; the NaN bounds are
     * sent as null because the request keeps only finite values.
     */
    fun detailHistory(start: Long, end: Long, budget: Int = 32) =
        detailHistory(start, end, MarkerResolution(budget, 32, Double.NaN, Double.NaN))

    fun detailHistory(start: Long, end: Long, resolution: MarkerResolution) {
        val state = _state.value
        val archive = state.history ?: return
        // Only archive histories with a run id can be refined, and an empty or reversed range is
        // ignored.
        if (archive.source != "archive" || archive.run_id == null || end <= start) return
        // The stored window is the clamped one, so a repeat is recognised only if the requested
        // range already lies inside the archive; with archive 100..900, a request for 50..500 is
        // stored as 100..500 and asking for 50..500 again is not skipped.
        if (detailResolution == resolution && detailWindow?.first == start && detailWindow?.last == end) return
        // Clamps the request to the archive span and gives up when the overlap is empty.
        val from = maxOf(archive.start, start)
        val to = minOf(archive.end, end)
        if (from >= to) return
        detailJob?.cancel()
        detailWindow = from..to
        detailResolution = resolution
        // The snapshot id at call time; a response that arrives after the snapshot has changed is
        // dropped.
        val captured = state.snapshotId
        detailJob = viewModelScope.launch {
            // Waits briefly, so a newer call that cancels this job during the pause sends nothing.
            delay(350)
            val response = reader.history(
                session,
                from,
                to,
                archive.run_id,
                resolution.columns,
                resolution.rows,
                resolution.low.takeIf(Double::isFinite),
                resolution.high.takeIf(Double::isFinite),
            )
            if (response !is ApiResult.Success) {
                detailWindow = null
                return@launch
            }
            if (_state.value.snapshotId != captured) return@launch
            val raw = response.data
            // The response must belong to the same archive run as the current history.
            if (raw["history_id"]?.jsonPrimitive?.content != archive.run_id) return@launch
            val incoming = runCatching { chartFromSnapshot(raw) }.getOrNull() ?: return@launch
            val current = _state.value.sourceChart ?: return@launch
            // These limits match the require in mergeHistoryChart, so the merge below cannot fail
            // on them.
            if (incoming.pair != current.pair || incoming.size > 5_000) return@launch
            // The merged chart goes only into displayChart, so sourceChart stays the basis for
            // every later merge.
            val merged = withContext(Dispatchers.Default) { mergeHistoryChart(current, incoming) }
            if (_state.value.snapshotId == captured) {
                _state.value = _state.value.copy(displayChart = merged)
            }
        }
    }

    /**
     * Mirrors load: clears the calculation and bumps rulesRevision so an older rules response is
     * ignored.
     */
    fun loadRules() {
        clearCalculation()
        _state.value = _state.value.copy(candleHint = null)
        rulesJob?.cancel()
        rulesRevision++
        val captured = rulesRevision
        rulesLoading = true
        loading()
        rulesJob = viewModelScope.launch {
            val response = reader.rules(session)
            if (captured != rulesRevision) return@launch
            // A successful load also stores initialRules, which reset and the control request fall
            // back to, and clears rulesEdited.
            when (response) {
                is ApiResult.Success -> _state.value = _state.value.copy(
                    error = null,
                    rules = response.data.rules,
                    rulesNote = response.data.note,
                    rulesEdited = false,
                    initialRules = response.data.rules,
                )
                is ApiResult.Error -> _state.value = _state.value.copy(error = response.message)
            }
            rulesLoading = false
            loading()
            // schedule runs only after success; after a failure the rules may still be blank, and
            // schedule would start loadRules again.
            if (response is ApiResult.Success) schedule()
        }
    }

    /**
     * Bumps revision before cancelling, so a calculation that has already resumed also fails its
     * revision check; it also clears both the result and the reference result.
     */
    private fun clearCalculation() {
        revision++
        job?.cancel()
        job = null
        calculationLoading = false
        _state.value = _state.value.copy(result = null, referenceResult = null)
        loading()
    }

    /**
     * Stops every job and bumps the snapshot, chart and rules revisions so none of their pending
     * results apply; the detail job has no revision, and clearing the window lets it be requested
     * again.
     */
    fun cancel() {
        clearCalculation()
        detailJob?.cancel()
        detailWindow = null
        snapshotJob?.cancel()
        rulesJob?.cancel()
        chartJob?.cancel()
        chartRevision++
        snapshotRevision++
        rulesRevision++
        snapshotLoading = false
        rulesLoading = false
        loading()
    }

    /**
     * Cuts the chart to the history span (or to the chart's own span when there is no history) and
     * hashes it off the main thread; each call cancels the previous one.
     */
    fun bindChart(data: ChartData?, start: Long? = null, end: Long? = null) {
        chartJob?.cancel()
        // Increments before capturing, so this call's result is the only one that passes the check
        // below.
        val captured = ++chartRevision
        // Clearing the hash here blocks schedule until a usable chart is bound.
        if (data == null || data.isEmpty) {
            clearCalculation()
            _state.value = _state.value.copy(
                error = "Сначала нужен график этой пары",
                chartHash = null,
                chartStart = null,
                chartEnd = null,
                chartPoints = 0,
            )
            return
        }
        val source = _state.value.history
        val rangeStart = source?.start ?: data.times.first()
        val rangeEnd = source?.end ?: data.times.last()
        chartJob = viewModelScope.launch {
            val bound = withContext(Dispatchers.Default) {
                // Fewer than two points in range gives null, and the state is then left as it was;
                // a non-null chart with a null hash clears chartHash and blocks scheduling.
                val restricted = restrictChart(data, rangeStart, rangeEnd) ?: return@withContext null
                restricted to stableChartHash(restricted)
            }
            if (captured != chartRevision || bound == null) return@launch
            val (restricted, hash) = bound
            // A different hash from the one bound before means the server snapshot no longer
            // describes this chart, so snapshotId is cleared and request fails until the snapshot is
            // refreshed. The first bind keeps the snapshot it was made for.
            val changed = _state.value.chartHash != null && hash != _state.value.chartHash
            if (changed) clearCalculation()
            _state.value = _state.value.copy(
                sourceChart = restricted,
                error = null,
                snapshotId = if (changed) null else _state.value.snapshotId,
                chartUpdatedAt = if (changed) null else _state.value.chartUpdatedAt,
                chartStart = rangeStart,
                chartEnd = rangeEnd,
                chartPair = restricted.pair,
                chartPoints = restricted.size,
                chartHash = hash,
            )
            boundSnapshot = _state.value.snapshotId
            schedule()
        }
    }

    /**
     * Shared path for user edits: drops the calculation, clears error and result, then tries to
     * schedule; calculationLoading is already false, so it is left out of the loading flag.
     */
    private fun change(next: ModelingState) {
        clearCalculation()
        _state.value = next.copy(loading = snapshotLoading || rulesLoading, error = null, result = null)
        schedule()
    }

    fun edit(key: String, value: String) {
        // Unknown keys and the trading pair are ignored; capital follows tab_capital only for a
        // positive number, so "0" or "abc" leaves capital unchanged.
        if (key !in SETTING_FIELD_BY_KEY || key == "trading_pair") return
        val state = _state.value
        change(
            state.copy(
                draft = state.draft + (key to value),
                compare = false,
                capital = if (key == "tab_capital" && (value.toDoubleOrNull()?.let { it > 0 } == true)) value else state.capital,
            ),
        )
    }

    /**
     * Only flips the flag; the calculation is kept.
     */
    fun compare() {
        _state.value = _state.value.copy(compare = !_state.value.compare)
    }

    /**
     * Restores the snapshot values and initial capital, and restores the loaded rules only when
     * some were loaded, otherwise keeps the current ones.
     */
    fun reset() = change(
        _state.value.copy(
            draft = _state.value.original.toMap(),
            compare = false,
            capital = _state.value.initialCapital,
            rules = _state.value.initialRules.takeIf(Map<String, String>::isNotEmpty)
                ?: _state.value.rules,
            rulesEdited = false,
        ),
    )

    /**
     * Before a snapshot exists the value lives only in capital; the first load then merges it into
     * the draft as tab_capital.
     */
    fun capital(value: String) = change(
        _state.value.copy(
            capital = value,
            compare = false,
            draft = if (_state.value.original.isEmpty()) _state.value.draft else _state.value.draft + ("tab_capital" to value),
        ),
    )

    /**
     * Cancels any pending rules load so its response cannot overwrite the edit, and marks the
     * rules as edited so schedule will not reload them.
     */
    fun rule(key: String, value: String) {
        rulesJob?.cancel()
        rulesRevision++
        rulesLoading = false
        change(
            _state.value.copy(
                rules = _state.value.rules + (key to value),
                rulesEdited = true,
            ),
        )
    }

    fun tryPreset(p: SettingsPreset) {
        val editable = _state.value.draft
        // Only keys in PRESET_KEYS are taken from the preset; the rest of the draft stays.
        val applicable = editable + p.values.filterKeys { it in PRESET_KEYS }
        change(
            _state.value.copy(
                draft = applicable + listOfNotNull(p.capital?.let { "tab_capital" to it.toString() }),
                compare = false,
                capital = when {
                    // A positive finite preset capital is used directly; a capital of exactly zero
                    // falls back to the preset's modeling capital if that parses as positive, e.g.
                    // capital 0.0 with "500" gives capital "500" and draft tab_capital "0.0",
                    // which request accepts because a zero tab capital is allowed.
                    p.capital != null && p.capital.isFinite() && p.capital > 0 -> p.capital.toString()
                    p.capital == 0.0 -> p.modelingInitialCapital?.takeIf {
                        it.toDoubleOrNull()?.let { capital -> capital.isFinite() && capital > 0 } == true
                    } ?: _state.value.capital
                    else -> _state.value.capital
                },
            ),
        )
    }

    /**
     * Checks run in a fixed order and the first failure throws with a message that calculate
     * shows; the reference request uses original values, initial capital and the loaded rules
     * instead of the edits.
     */
    fun request(reference: Boolean = false): ModelingRequest {
        val state = _state.value
        val source = if (reference) state.original else state.shown
        val capital = if (reference) state.initialCapital else state.capital
        if (state.original.isEmpty()) throw IllegalArgumentException("Сначала нужен снимок настроек")
        val history = state.history
        if (history == null || history.source != "archive" || !history.canModel) {
            throw IllegalArgumentException(
                "Расчёт за всё время работы недоступен: полная история и начальные условия не подтверждены. ${history?.reason.orEmpty()}",
            )
        }
        // A linked map keeps the fields in the order of ALL_SETTING_FIELDS.
        val config = linkedMapOf<String, JsonElement>()
        ALL_SETTING_FIELDS.filter { it.kind != FieldKind.PAIR }.forEach { field ->
            val value = source[field.key]
                ?: throw IllegalStateException("В снимке нет: ${field.label}")
            // Для комиссии предел зависит от биржи.
            val checked = if (field.key == "fee_percentage") {
                // Only the fee field gets a maximum that depends on the exchange: 1.0 on bybit,
                // 0.1 elsewhere.
                field.copy(max = if (state.exchange == "bybit") 1.0 else 0.1)
            } else {
                field
            }
            if (!modelingValueValid(checked, value)) {
                throw IllegalArgumentException("Проверьте: ${field.label}")
            }
            config[field.key] = when (field.kind) {
                // Values are already validated, so toBooleanStrict cannot fail here, and an
                // integer such as "3.0" becomes 3 through the double.
                FieldKind.TOGGLE -> JsonPrimitive(value.toBooleanStrict())
                FieldKind.INTEGER -> JsonPrimitive(value.toDouble().toLong())
                else -> JsonPrimitive(value.toDouble())
            }
        }
        // Capital must be a finite positive number.
        if (capital.toDoubleOrNull()?.let { it.isFinite() && it > 0 } != true) {
            throw IllegalArgumentException("Укажите начальный капитал. Баланс работающего бота не переносится в прошлое")
        }
        val tabCapital = source["tab_capital"]?.toDoubleOrNull()
            ?: throw IllegalStateException("Нет капитала вкладки в снимке")
        // A tab capital of zero passes; any other value must equal the calculation capital to
        // within 1e-8.
        if (!(tabCapital == 0.0 || abs(tabCapital - capital.toDouble()) < 1e-8)) {
            throw IllegalArgumentException("Капитал расчёта не совпал с пробным лимитом вкладки. Измените сумму капитала ещё раз")
        }
        val start = state.chartStart
            ?: throw IllegalStateException("Дождитесь графика выбранной пары")
        val end = state.chartEnd
            ?: throw IllegalStateException("Дождитесь графика выбранной пары")
        val chartHash = state.chartHash
            ?: throw IllegalStateException("Дождитесь графика выбранной пары")
        // Pairs are compared only up to the first '@', so suffixes after it do not matter.
        if (state.chartPair?.substringBefore('@') != state.pair.substringBefore('@')) {
            throw IllegalArgumentException("График относится к другой паре")
        }
        // Needs a forward range with at least two chart points.
        if (end <= start || state.chartPoints < 2) throw IllegalArgumentException("На выбранном участке недостаточно цен")
        val rules = if (reference && state.initialRules.isNotEmpty()) state.initialRules else state.rules
        // The snapshot fee is added to the rules, and every value must parse as a finite
        // non-negative number; a missing fee becomes an empty string and fails.
        val ruleFee = rules + ("fee_percentage" to source["fee_percentage"].orEmpty())
        if (ruleFee.values.any { it.toDoubleOrNull()?.let { rule -> rule.isFinite() && rule >= 0 } != true }) {
            throw IllegalArgumentException("Заполните правила исполнения в условиях расчёта")
        }
        return ModelingRequest(
            session,
            config,
            capital,
            start,
            end,
            ruleFee,
            chartHash,
            state.snapshotId
                ?: throw IllegalStateException("Обновите снимок графика"),
        )
    }

    /**
     * Validation errors are shown without any network call; otherwise the main and control
     * requests run one after the other in one job.
     */
    fun calculate(debounce: Boolean = false) {
        clearCalculation()
        // Once set, schedule may recalculate on later changes even when automatic mode is off.
        hasCalculated = true
        val captured = revision
        val requestResult = runCatching { request() }
        requestResult.exceptionOrNull()?.let {
            _state.value = _state.value.copy(
                error = it.message ?: "Проверьте условия",
            )
            return
        }
        val ready = requestResult.getOrThrow()
        // The control run takes the snapshot's own values, initial capital and rules; without them
        // there is none.
        val control = runCatching { request(reference = true) }.getOrNull()
        // Set before the launch so the loading flag covers the debounce wait too.
        calculationLoading = true
        _state.value = _state.value.copy(loading = true, error = null)
        job = viewModelScope.launch {
            // A debounced run waits a second; any edit in that time bumps revision and this job
            // stops at the next check.
            if (debounce) delay(1_000)
            if (captured != revision) return@launch
            when (val response = reader.calculate(ready)) {
                is ApiResult.Success -> {
                    if (captured != revision) return@launch
                    _state.value = _state.value.copy(
                        result = response.data,
                        error = null,
                    )
                }
                is ApiResult.Error -> {
                    if (captured != revision) return@launch
                    _state.value = _state.value.copy(error = response.message)
                }
            }
            (control?.let { reader.calculate(it) } as? ApiResult.Success)?.let {
                if (captured != revision) return@launch
                _state.value = _state.value.copy(referenceResult = it.data)
            }
            // If revision moved, clearCalculation has already reset the loading flag, so it is not
            // touched here.
            if (captured != revision) return@launch
            calculationLoading = false
            loading()
        }
    }

    /**
     * Builds the view model with the repository as its reader and the given session.
     */
    class Factory(private val repo: BotRepository, private val session: String) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <V : ViewModel> create(modelClass: Class<V>): V =
            ModelingViewModel(repo, session) as V
    }
}

/**
 * Toggles accept only "true" or "false"; integers may carry trailing zeros ("5.0" passes, "5.5"
 * fails); min and max are inclusive and compared as decimals.
 */
fun modelingValueValid(field: SettingField, value: String): Boolean {
    if (field.kind == FieldKind.TOGGLE) return value.toBooleanStrictOrNull() != null
    val number = value.toBigDecimalOrNull() ?: return false
    if (field.kind == FieldKind.INTEGER && number.stripTrailingZeros().scale() > 0) return false
    return !(field.min != null && number < BigDecimal.valueOf(field.min)
        || field.max != null && number > BigDecimal.valueOf(field.max))
}

/**
 * Starts from the value, else the field default, else zero, adds one step in the given direction,
 * then clamps, with integer bounds rounded inward; returns null when clamping leaves the value
 * unchanged, e.g. an integer min of 1.5 becomes 2, and stepping down from "2" gives null.
 */
fun modelingStep(field: SettingField, value: String, direction: Int): String? {
    val current = value.toBigDecimalOrNull() ?: field.default.toBigDecimalOrNull() ?: BigDecimal.ZERO
    var next = current + BigDecimal.valueOf(settingStep(field)) * BigDecimal(direction)
    field.min?.let { next = next.max(BigDecimal.valueOf(if (field.kind == FieldKind.INTEGER) kotlin.math.ceil(it) else it)) }
    field.max?.let { next = next.min(BigDecimal.valueOf(if (field.kind == FieldKind.INTEGER) kotlin.math.floor(it) else it)) }
    if (next.compareTo(current) == 0) return null
    return if (field.kind == FieldKind.INTEGER) next.setScale(0, RoundingMode.HALF_UP).toPlainString()
    else next.stripTrailingZeros().toPlainString()
}

/**
 * True only when the result matches the request in every compared item: chart source, hash,
 * snapshot, pair, venue, range, capital, the exact set of rule and config keys, and each value.
 */
internal fun modelingResultMatches(
    result: ModelingResult?,
    req: ModelingRequest,
    pair: String,
    venue: String,
): Boolean {
    if (result == null) return false
    val conditions = (result.conditions as? JsonObject)?.get("rules") as? JsonObject ?: return false
    // Compares numerically, so "100" and "100.00" are equal; a null or unparsable side gives
    // false.
    fun equalNumber(a: String?, b: String): Boolean {
        return a?.toBigDecimalOrNull()?.compareTo(b.toBigDecimalOrNull() ?: return false) == 0 }
    return result.source_kind == "chart"
        && result.chart_hash == req.chart_hash && result.snapshot_id == req.snapshot_id
        && result.pair == pair && result.venue == venue && result.start == req.start && result.end == req.end
        && equalNumber(result.capital, req.capital) && conditions.keys == req.rules.keys
        && req.rules.all { (key, value) -> equalNumber((conditions[key] as? JsonPrimitive)?.content, value) }
        && result.config.keys == req.config.keys
        && req.config.all { (key, value) ->
            val expected = (value as JsonPrimitive).content
            val actual = (result.config[key] as? JsonPrimitive)?.content
            // Booleans in the request compare as text; all other config values compare as numbers.
            if (expected == "true" || expected == "false") actual == expected else equalNumber(actual, expected)
        }
}

/**
 * Keeps one marker per event, in event order.
 */
fun modelExecutionMarkers(events: List<ModelingEvent>): List<ChartMarker> {
    val counts = HashMap<String, Int>()
    return events.map { event ->
        if (event.side == "buy") counts[event.cycle] = (counts[event.cycle] ?: 0) + 1
        // A cycle starting with "psc:" picks the PSC types; otherwise the side alone decides.
        val type = when {
            event.cycle.startsWith("psc:") && event.side == "buy" -> MarkerType.PSC_BUY
            event.cycle.startsWith("psc:") -> MarkerType.PSC_SELL
            event.side == "buy" -> MarkerType.BUY
            else -> MarkerType.SELL
        }
        // Profit is the sum of realized allocation amounts, and null when the event has no
        // allocations.
        ChartMarker(
            time = event.time, price = event.price.toDouble(), type = type,
            sequence = counts[event.cycle], quantity = event.quantity.toDouble(),
            amount = event.cost.toDouble(),
            profit = event.allocations.takeIf { it.isNotEmpty() }
                ?.fold(BigDecimal.ZERO) { sum, item -> sum + BigDecimal(item.realized) }
                ?.toDouble(),
        )
    }
}


// Fingerprints the points inside [start, end]; a non-positive or non-finite price,
// or a time that does not increase, voids the whole selection.
fun chartSelection(data: ChartData, start: Long, end: Long): ChartSelection {
    // Each kept point feeds 16 bytes to the digest: its time as a long followed by its price as a
    // double.
    val digest = MessageDigest.getInstance("SHA-256")
    val buffer = ByteBuffer.allocate(16)
    var first: Long? = null; var last: Long? = null; var count = 0; var maxGap = 0L
    for (index in 0 until data.size) {
        val time = data.times[index]; val price = data.prices[index]
        if (time < start || time > end) continue
        // Any bad point inside the range empties the whole selection, with no hash, no bounds and
        // zero points.
        if (!price.isFinite() || price <= 0 || last?.let { time <= it } == true) return ChartSelection(null, null, null, data.pair, 0, 0)
        if (first == null) first = time
        // maxGap tracks the largest step between consecutive kept times.
        last?.let { maxGap = max(maxGap, time - it) }; last = time; count++
        buffer.clear(); buffer.putLong(time); buffer.putDouble(price); digest.update(buffer.array())
    }
    // Fewer than two points give no hash; otherwise the digest is written as lowercase hex.
    return ChartSelection(
        hash = if (count < 2) null else digest.digest().joinToString("") { "%02x".format(it) },
        start = first, end = last, pair = data.pair, points = count, maxStep = maxGap)
}

/** Участок графика в [start, end]: цены и отметки; null, если в нём меньше двух точек. */
internal fun restrictChart(data: ChartData, start: Long, end: Long): ChartData? {
    // Both ends are inclusive, and markers are cut with the same bounds as prices.
    val keep = (0 until data.size).filter { data.times[it] in start..end }
    if (keep.size < 2) return null
    return data.copy(
        times = LongArray(keep.size) { data.times[keep[it]] },
        prices = DoubleArray(keep.size) { data.prices[keep[it]] },
        markers = data.markers.filter { it.time in start..end },
    )
}

/** Отпечаток всего графика (см. [chartSelection]); null, если график негоден. */
internal fun stableChartHash(data: ChartData): String? =
    chartSelection(data, data.times.first(), data.times.last()).hash

/**
 * pair, t0, dt and p are required and getValue throws when one is absent; callers here wrap the
 * call in runCatching, and every other field falls back to null or zero.
 */
fun chartFromSnapshot(raw: JsonObject): ChartData {
    val markerGroups = raw["marker_groups"]?.let {
        Json.decodeFromJsonElement<List<ChartMarkerGroup>>(it)
    }.orEmpty()
    return ChartData.fromCompact(
        raw.getValue("pair").jsonPrimitive.content, raw.getValue("t0").jsonPrimitive.long,
        raw.getValue("dt").jsonArray.map { it.jsonPrimitive.long },
        raw.getValue("p").jsonArray.map { it.jsonPrimitive.double },
        raw["m"]?.jsonArray?.map { row -> row.jsonArray.map { it.jsonPrimitive.double } }.orEmpty(),
        raw["last_price"]?.jsonPrimitive?.doubleOrNull,
        raw["generated_at"]?.jsonPrimitive?.longOrNull ?: 0,
        markerGroups = markerGroups,
        markerRevision = raw["marker_revision"]?.jsonPrimitive?.longOrNull ?: 0L,
        markerWindowStart = raw["marker_window_start"]?.jsonPrimitive?.longOrNull,
        markerWindowEnd = raw["marker_window_end"]?.jsonPrimitive?.longOrNull,
        markerBuys = raw["marker_buy_total"]?.jsonPrimitive?.intOrNull,
        markerSells = raw["marker_sell_total"]?.jsonPrimitive?.intOrNull,
    )
}

fun mergeHistoryChart(base: ChartData, detail: ChartData): ChartData {
    // The pair and the 5000-point limit are the same conditions that detailHistory checks before
    // merging.
    require(base.pair == detail.pair && detail.size <= 5000)
    val timeline = TreeMap<Long, Double>()
    // Points are keyed by time, and a detail point replaces a base point at the same time; the
    // sorted map returns times in order.
    for (i in 0 until base.size) timeline[base.times[i]] = base.prices[i]
    for (i in 0 until detail.size) timeline[detail.times[i]] = detail.prices[i]
    // The marker window comes from the detail's marker bounds, or else from its first and last
    // times.
    val windowStart = detail.markerWindowStart ?: detail.times.firstOrNull()
    val windowEnd = detail.markerWindowEnd ?: detail.times.lastOrNull()
    // Base markers inside the window give way to detail markers, and duplicates by time, price and
    // type are removed.
    val retained = base.markers.filterNot {
        windowStart != null && windowEnd != null && it.time in windowStart..windowEnd
    }
    // A base group survives only if it lies fully outside the window.
    val retainedGroups = base.markerGroups.filter { group ->
        windowStart == null || windowEnd == null || group.end < windowStart || group.start > windowEnd
    }
    // generatedAt is the base value XORed with the detail's first and last times and its size.
    return base.copy(
        times = timeline.keys.toLongArray(), prices = timeline.values.toDoubleArray(),
        markers = (detail.markers + retained).distinctBy { Triple(it.time, it.price, it.type) }.sortedBy { it.time },
        markerGroups = retainedGroups + detail.markerGroups,
        markerRevision = max(base.markerRevision, detail.markerRevision),
        generatedAt = base.generatedAt xor (detail.times.firstOrNull() ?: 0) xor
            (detail.times.lastOrNull() ?: 0) xor detail.size.toLong(),
    )
}
