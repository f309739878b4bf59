package com.telbevio.companion.ui.settings

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.telbevio.companion.data.ApiResult
import com.telbevio.companion.data.BotRepository
import com.telbevio.companion.data.api.NotifyPrefsUpdateRequest
import com.telbevio.companion.ui.state.ActionOverlay
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Together with APPLY_WAIT_TRIES: 40 polls × 1500 ms allow about 60 s.
 */
private const val APPLY_POLL_MS = 1500L
private const val APPLY_WAIT_TRIES = 40
const val KEY_TAB_CAPITAL = "tab_capital"

/** Текущее время по устройству как "HH:mm". */
fun nowHhMm(): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())

/** Сумма с двумя знаками; null — прочерк. */
fun fmtMoney(v: Double?): String =
    if (v == null) "—" else "%.2f".format(Locale.US, v)

/** JSON-значение → текст для поля ввода (целые числа без ".0"). */
private fun jsonToText(v: JsonElement): String {
    val prim = v as? JsonPrimitive ?: return v.toString()
    // Checked first so a quoted "5" stays text; JsonNull falls through to its content "null".
    if (prim.isString) return prim.content
    prim.booleanOrNull?.let { return if (it) "true" else "false" }
    // 5.0 becomes "5", while 2.5 stays "2.5".
    prim.doubleOrNull?.let { d ->
        return if (d == d.toLong().toDouble()) d.toLong().toString() else d.toString()
    }
    return prim.content
}

/** Текст из поля ввода → JSON-значение; числа зажимаются в границы поля. null — значение не разобрано. */
fun textToJson(field: SettingField, raw: String): JsonElement? {
    val text = raw.trim()
    return when (field.kind) {
        // Anything other than "true", in any case, becomes false.
        FieldKind.TOGGLE -> JsonPrimitive(text.equals("true", ignoreCase = true))
        FieldKind.PAIR -> if (text.isEmpty()) null else JsonPrimitive(text.uppercase())
        FieldKind.INTEGER -> {
            val n = text.replace(',', '.').toDoubleOrNull() ?: return null
            // Clamped first, then truncated toward zero: 2.9 becomes 2.
            JsonPrimitive(clamp(n, field).toLong())
        }
        FieldKind.NUMBER -> {
            val n = text.replace(',', '.').toDoubleOrNull() ?: return null
            JsonPrimitive(clamp(n, field))
        }
    }
}

private fun clamp(v: Double, field: SettingField): Double {
    var r = v
    field.min?.let { if (r < it) r = it }
    // Max is applied after min, so if min exceeds max the result is max.
    field.effMax()?.let { if (r > it) r = it }
    return r
}

/** Смещение часового пояса устройства от UTC в минутах. */
fun deviceTzOffsetMin(): Int = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000

/** Settings editing + save to the bot (queued command, polled to confirmation) +
 *  per-pair notification preferences. */
class SettingsViewModel(private val repo: BotRepository) : ViewModel() {

    private val _state = MutableStateFlow(SettingsUiState())
    val state: StateFlow<SettingsUiState> = _state

    fun setSession(sessionId: String?, pairHint: String?) {
        // Same session id returns early, so re-entering the screen keeps unsaved edits and skips a
        // reload.
        if (_state.value.sessionId == sessionId) return
        // A different session replaces the whole state, which drops edits, pairs and notification
        // prefs from the previous session.
        _state.value = SettingsUiState(sessionId = sessionId, pair = pairHint)
        load()
    }

    /** Offline tour fixture: defaults into the editable form (no save). */
    fun setDemo() {
        // Every field's declared default goes into `config`. `sessionId` is a fixed non-null
        // value, so a later `setSession` with a real id resets this state.
        val cfg = SETTING_GROUPS.flatMap { it.fields }.associate { it.key to it.default }
        _state.value = SettingsUiState(sessionId = "tour-demo", pair = "SOL/USDT",
            config = cfg)
    }

    /** Full pair registry for the settings pair picker. Fetched lazily, only while
     *  the list is still empty and no request is in flight. */
    fun loadPairs() {
        // A loaded list or an in-flight request makes repeat calls no-ops. After an error the list
        // stays empty, so the next call retries.
        if (_state.value.pairs.isNotEmpty() || _state.value.pairsLoading) return
        viewModelScope.launch {
            _state.value = _state.value.copy(pairsLoading = true, pairsError = null)
            when (val r = repo.pairs()) {
                is ApiResult.Success -> _state.value = _state.value.copy(
                    pairs = r.data.pairs, pairsLoading = false)
                is ApiResult.Error -> _state.value = _state.value.copy(
                    pairsLoading = false,
                    pairsError = if (r.httpCode == 503)
                        "Биржа сейчас недоступна — список пар не получен"
                    else r.message)
            }
        }
    }

    /** Poll /settings until the worker has processed the queued update (pending
     *  drops to 0) → push fresh `config` + apply-status. */
    private fun awaitApply() {
        val sid = _state.value.sessionId ?: return
        viewModelScope.launch {
            // 40 polls × 1500 ms ≈ 60 s. An error response uses up a poll without ending the loop.
            repeat(APPLY_WAIT_TRIES) {                     // ~60 s
                delay(APPLY_POLL_MS)
                val r = repo.settings(sid)
                if (r is ApiResult.Success) {
                    val d = r.data
                    // Zero pending means the worker has handled the queue. `last_status` then
                    // tells a rejection apart from success.
                    if (d.pending_requests <= 0) {
                        val cfg = d.config.mapValues { jsonToText(it.value) }
                        val failed = d.last_status == "failed"
                        ActionOverlay.hide()
                        _state.value = _state.value.copy(
                            config = cfg,
                            pendingRequests = 0,
                            awaitingApply = false,
                            messageIsError = failed,
                            saveAt = if (failed) null else nowHhMm(),
                            detail = if (failed) d.last_detail ?: "бот отклонил настройки" else null,
                            message = if (failed) "Бот НЕ применил: ${d.last_detail ?: "причина неизвестна"}"
                                      else "Настройки применены боту в ${nowHhMm()}",
                            accountUsdt = d.account_usdt ?: _state.value.accountUsdt,
                            capitalLimit = d.capital_limit ?: _state.value.capitalLimit,
                            capitalUsedByOthers = d.capital_used_by_others ?: 0.0,
                        )
                        // Ends the coroutine so the timeout branch below only runs when no poll
                        // saw the queue drained.
                        return@launch
                    }
                }
            }
            // The timeout is shown as an error, but the command may still be applied later.
            ActionOverlay.hide()
            _state.value = _state.value.copy(
                awaitingApply = false, messageIsError = true,
                message = "Бот пока не подтвердил — возможно, он офлайн. Настройка останется в очереди и применится, когда он ответит.")
        }
    }

    fun load() {
        val sid = _state.value.sessionId ?: return
        viewModelScope.launch {
            // A 404 means the bot is not installed, so no error text is shown. Other failures keep
            // the old `config`.
            _state.value = _state.value.copy(loading = true, error = null)
            when (val r = repo.settings(sid)) {
                is ApiResult.Success -> {
                    val d = r.data
                    val cfg = d.config.mapValues { jsonToText(it.value) }
                    _state.value = _state.value.copy(
                        loading = false, config = cfg, notInstalled = false,
                        pendingRequests = d.pending_requests,
                        pair = d.pair ?: _state.value.pair,
                        accountUsdt = d.account_usdt ?: _state.value.accountUsdt,
                        capitalLimit = d.capital_limit ?: _state.value.capitalLimit,
                        capitalUsedByOthers = d.capital_used_by_others ?: 0.0,
                        capitalOtherTabs = d.capital_other_tabs,
                        minFirstBuyUsdt = d.min_first_buy_usdt ?: _state.value.minFirstBuyUsdt,
                        // Share the venue with the global SettingsVenue mirror before
                        // the new state is published, so the screen reads it synchronously.
                        exchange = (d.exchange ?: _state.value.exchange).also {
                            SettingsVenue.exchange = it
                        },
                        kcsReserveUsdt = d.kcs_reserve_usdt,
                    )
                }
                is ApiResult.Error -> _state.value = _state.value.copy(
                    loading = false, notInstalled = r.httpCode == 404,
                    error = if (r.httpCode == 404) null else r.message)
            }
            // Resolve whether this session's bot is started; re-checked on every load
            // so a fresh session is picked up without an app relaunch.
            when (val s = repo.sessions()) {
                is ApiResult.Success -> {
                    // A session missing from the list counts as not running. A failed sessions
                    // call leaves `running` unchanged.
                    val mine = s.data.firstOrNull { it.session_id == sid }
                    _state.value = _state.value.copy(running = mine?.started == true)
                }
                is ApiResult.Error -> {}
            }
        }
    }

    fun edit(key: String, value: String) {
        // Any edit clears the last save message so stale results are not shown against new input.
        _state.value = _state.value.copy(edits = _state.value.edits + (key to value), message = null)
    }

    /** Apply a suggested quick-fix value to a key. */
    fun applyFix(key: String, fix: String) {
        _state.value = _state.value.copy(edits = _state.value.edits + (key to fix), message = null)
    }

    fun revert(key: String) {
        _state.value = _state.value.copy(edits = _state.value.edits - key, message = null)
    }

    /** Reset a field to its declared default. No-op for keys with no declared default. */
    fun resetToDefault(key: String) {
        SETTING_DEFAULTS[key]?.let { applyFix(key, it) }
    }

    fun discard() {
        _state.value = _state.value.copy(edits = emptyMap(), message = null)
    }

    /** Save: validate locally, then send the changed keys to the bot. The update is
     *  only queued until the bot confirms it. */
    fun save() {
        val st = _state.value
        val sid = st.sessionId ?: return
        val dirty = st.dirtyKeys
        // The `saving` flag blocks a second submit while the first request is in flight.
        if (dirty.isEmpty() || st.saving) return
        if (st.problems.isNotEmpty()) {
            _state.value = st.copy(message = "Исправьте поля с ошибками (${st.problems.size})",
                messageIsError = true)
            return
        }
        val changes = mutableMapOf<String, JsonElement>()
        for (key in dirty) {
            // Keys with no field definition, or values `textToJson` cannot convert, are silently
            // left out of the request.
            val f = SETTING_FIELD_BY_KEY[key] ?: continue
            val raw = st.edits[key] ?: continue
            textToJson(f, raw)?.let { changes[key] = it }
        }
        // Reached when every dirty key was dropped above.
        if (changes.isEmpty()) {
            _state.value = st.copy(message = "Нечего сохранять", messageIsError = true); return
        }
        _state.value = _state.value.copy(saving = true, message = "Применяю настройки…",
            messageIsError = false, saveAt = null, detail = null)
        ActionOverlay.show("Применяю настройки…")
        viewModelScope.launch {
            when (val r = repo.updateSettings(sid, changes)) {
                is ApiResult.Success -> {
                    // Edits are cleared as soon as the command is queued. `config` is only
                    // refreshed once `awaitApply` sees it processed. `pendingRequests` is bumped
                    // locally until the server reports its own count.
                    _state.value = _state.value.copy(
                        saving = false, edits = emptyMap(),
                        pendingRequests = _state.value.pendingRequests + 1,
                        awaitingApply = true, messageIsError = false, saveAt = null, detail = null,
                        message = "Отправлено боту: ${r.data.keys} настроек. Жду подтверждения…")
                    // The overlay stays up through polling; `awaitApply` hides it on both
                    // confirmation and timeout.
                    ActionOverlay.show("Бот принимает настройки…")
                    // The command stays queued until the worker processes it and clears
                    // pending_requests. Poll until applied.
                    awaitApply()
                }
                is ApiResult.Error -> {
                    // Edits are kept on failure so the user can retry.
                    ActionOverlay.hide()
                    _state.value = _state.value.copy(
                        saving = false, message = r.message, messageIsError = true)
                }
            }
        }
    }

    // ─── notification preferences ─────────────────────────────────────────────

    fun loadNotify() {
        viewModelScope.launch {
            when (val r = repo.notifyPrefs()) {
                is ApiResult.Success -> {
                    _state.value = _state.value.copy(notify = r.data, notifyError = null)
                    // Register the device's current UTC-offset once prefs load, so the bot
                    // buckets cycle summaries for the right timezone. Skip if already synced.
                    val mine = deviceTzOffsetMin()
                    // Only syncs when the stored offset differs. A failed sync is ignored and
                    // retried on the next `loadNotify`.
                    if (r.data.tz_offset_min != mine) {
                        when (val u = repo.saveNotifyPrefs(
                            NotifyPrefsUpdateRequest(tz_offset_min = mine))) {
                            is ApiResult.Success -> _state.value =
                                _state.value.copy(notify = u.data)
                            is ApiResult.Error -> {} // non-critical
                        }
                    }
                }
                is ApiResult.Error -> _state.value = _state.value.copy(notifyError = r.message)
            }
        }
    }

    /** Toggle one event for the open session's pair; persisted per-pair. */
    fun toggleNotify(event: String, on: Boolean) {
        // Without a pair there is no per-pair entry to write, so the toggle is ignored.
        val pair = _state.value.pair ?: return
        _state.value = _state.value.copy(savingNotify = true, notifyError = null)
        viewModelScope.launch {
            val req = NotifyPrefsUpdateRequest(pair = pair, events = mapOf(event to on))
            when (val r = repo.saveNotifyPrefs(req)) {
                is ApiResult.Success -> _state.value = _state.value.copy(
                    notify = r.data, savingNotify = false, notifyError = null)
                is ApiResult.Error -> _state.value = _state.value.copy(
                    savingNotify = false, notifyError = r.message)
            }
        }
    }

    /** Effective state for an event on this pair (per-pair ▸ "" entry ▸ default). */
    fun notifyOn(event: String): Boolean {
        val n = _state.value.notify ?: return true   // default-on until loaded
        val pair = _state.value.pair
        // Lookup order: the pair's own entry, then the "" entry for all pairs, then `defaults`,
        // then on. Example: pair "SOL/USDT" with no entry but `pairs[""]` = {fill: false} gives
        // false for "fill".
        return n.pairs[pair]?.get(event)
            ?: n.pairs[""]?.get(event)
            ?: n.defaults[event]
            ?: true
    }

    class Factory(private val repo: BotRepository) : ViewModelProvider.Factory {
        /**
         * Returns a SettingsViewModel regardless of `modelClass`.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <V : ViewModel> create(modelClass: Class<V>): V =
            SettingsViewModel(repo) as V
    }
}
