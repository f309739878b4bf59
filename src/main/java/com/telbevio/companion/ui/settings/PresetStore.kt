package com.telbevio.companion.ui.settings

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast

import com.telbevio.companion.data.ApiResult
import com.telbevio.companion.data.BotRepository
import com.telbevio.companion.data.api.SessionCardDto
import com.telbevio.companion.data.api.pairKey
import com.telbevio.companion.data.api.pairLabel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import com.telbevio.companion.ui.theme.montserrat
import com.telbevio.companion.ui.theme.neonAmber
import com.telbevio.companion.ui.theme.neonPanel
import com.telbevio.companion.ui.theme.orbitron
import com.telbevio.companion.ui.theme.textSecondary

/**
 * Хранилище наборов настроек → SharedPreferences как JSON-массив.
 *
 * Нечитаемые записи не теряются: они хранятся отдельно и дописываются
 * обратно при каждой записи. Если весь документ не разобран, запись и
 * удаление блокируются до [reload].
 *
 * Наборы можно отложить для пары ([setPending]); они отправляются через
 * [applyPending], пока не истекло окно [PENDING_TTL_MS].
 */
object PresetStore {

    private const val PREFS = "settings_presets"
    private const val K_ITEMS = "items_v1"
    /** Ожидающие переключения: pairKey → presetId|epoch, мс. */
    private const val K_PENDING = "pending_v1"

    private val json = Json { ignoreUnknownKeys = true }

    private val _items = MutableStateFlow<List<SettingsPreset>>(emptyList())
    val items: StateFlow<List<SettingsPreset>> = _items

    /** Текст сбоя применения — UI показывает и даёт [dismissNotice]. */
    private val _notice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = _notice
    fun dismissNotice() { _notice.value = null }
    /** Подставить текст в notice. */
    internal fun showNotice(text: String) { _notice.value = text }

    @Volatile
    private var loaded = false
    private var brokenDocument = false
    /**
     * Сбой записи/состояние повреждённого файла. Ошибка показывается рядом с
     * наборами; повреждённый документ не перезаписывается.
     */
    var storageError: String? = null
        private set

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    @Synchronized
    fun load(ctx: Context) {
        if (loaded) return
        storageError = null
        val unreadable = mutableListOf<JsonElement>()
        val presets = runCatching {
            val raw = prefs(ctx).getString(K_ITEMS, null) ?: "[]"
            // A non-array root fails the cast and marks the whole document broken.
            val values = json.parseToJsonElement(raw) as JsonArray
            values.mapNotNull { value ->
                val preset = runCatching { json.decodeFromJsonElement<SettingsPreset>(value) }.getOrNull()
                when {
                    preset == null -> {
                        unreadable += value
                        null
                    }
                    // Entries with a blank id or name are kept in raw form with the unreadable
                    // ones rather than shown.
                    preset.id.isBlank() || preset.name.isBlank() -> {
                        unreadable += value
                        null
                    }
                    else -> preset
                }
            }
        }.getOrElse {
            brokenDocument = true
            storageError = "Хранилище наборов повреждено. Запись остановлена, чтобы сохранить исходные данные"
            emptyList()
        }
        _items.value = presets
        // The property is named explicitly because the local list shadows it.
        this.unreadable = unreadable
        if (unreadable.isNotEmpty()) {
            storageError = "Некоторые наборы повреждены. Исправные доступны, исходные повреждённые записи сохранены"
        }
        loaded = true
    }

    private var unreadable: List<JsonElement> = emptyList()

    private fun write(ctx: Context, presets: List<SettingsPreset>): Boolean {
        // A document that failed to parse as a whole is never overwritten; only reload clears this
        // flag.
        if (brokenDocument) return false
        // Unreadable entries are appended after the valid presets on every write, so a rewrite
        // never drops records that failed to decode.
        val encoded = JsonArray(presets.map { json.encodeToJsonElement(it) } + unreadable).toString()
        val ok = runCatching {
            // commit writes synchronously and returns false on failure. An exception is also
            // mapped to false.
            prefs(ctx).edit().putString(K_ITEMS, encoded).commit()
        }.getOrDefault(false)
        if (!ok) {
            storageError = "Не удалось записать набор в телефон. Освободите место или повторите позже"
            return false
        }
        // The in-memory list changes only after the disk write succeeded.
        _items.value = presets
        storageError = if (unreadable.isEmpty()) null
            else "Повреждённые записи сохранены отдельно от исправных"
        return true
    }

    @Synchronized
    fun save(ctx: Context, preset: SettingsPreset): Boolean {
        load(ctx)
        val existing = _items.value.firstOrNull { it.id == preset.id }
        // Если капитал не изменился, а новый набор не несёт
        // modelingInitialCapital, сохраняется значение прежнего набора.
        val next = if (preset.modelingInitialCapital == null &&
            preset.capital != null && preset.capital == existing?.capital) {
            preset.copy(modelingInitialCapital = existing?.modelingInitialCapital)
        } else {
            preset
        }
        val new = if (existing != null) _items.value.map { if (it.id == next.id) next else it }
            else _items.value + next
        return write(ctx, new)
    }

    @Synchronized
    fun delete(ctx: Context, id: String): Boolean {
        load(ctx)
        return write(ctx, _items.value.filter { it.id != id })
    }

    /** Окно жизни pending-переключения, мс. */
    private const val PENDING_TTL_MS = 30L * 60L * 1000L

    /**
     * Повторная загрузка с диска. Состояние ошибки снимается только здесь,
     * а не сохранением новых данных поверх.
     */
    @Synchronized
    fun reload(ctx: Context) {
        loaded = false
        brokenDocument = false
        unreadable = emptyList()
        load(ctx)
    }

    // ── pending-переключения ──

    private fun readPending(ctx: Context): Map<String, Pair<String, Long>> =
        runCatching {
            val raw = prefs(ctx).getString(K_PENDING, null) ?: "{}"
            json.decodeFromString<Map<String, String>>(raw)
                .mapNotNull { (k, v) ->
                    val id = v.substringBefore('|')
                    // A missing separator yields "0" and an unparsable number yields 0, so such
                    // entries count as expired.
                    val ts = v.substringAfter('|', "0").toLongOrNull() ?: 0L
                    if (id.isEmpty()) null else k to (id to ts)
                }
                .toMap()
        }.getOrDefault(emptyMap())

    private fun writePending(ctx: Context, m: Map<String, Pair<String, Long>>) {
        prefs(ctx).edit()
            .putString(K_PENDING, json.encodeToString(m.mapValues { (_, v) -> "${v.first}|${v.second}" }))
            .apply()
    }

    /** Записать намерение (ключ пары — верхним регистром). */
    fun setPending(ctx: Context, pairKey: String, presetId: String, now: Long = System.currentTimeMillis()) {
        val m = readPending(ctx)
        // A newer intent for the same pair replaces the older one.
        writePending(ctx, m + (pairKey.uppercase() to (presetId to now)))
    }

    /**
     * Применить не просроченные pending-наборы к парам из [cards], по одной
     * попытке на пару. Ошибки уходят в notice; возвращает отчёт об успешных
     * отправках или null, если их нет.
     */
    suspend fun applyPending(
        ctx: Context,
        repo: BotRepository,
        cards: List<SessionCardDto>,
        now: Long = System.currentTimeMillis(),
    ): String? {
        load(ctx)
        val pending = readPending(ctx)
        if (pending.isEmpty()) return null
        // An entry expires when its age reaches the TTL; an entry saved with timestamp 0 is always
        // dropped here.
        var left = pending.filterValues { now - it.second < PENDING_TTL_MS }.toMutableMap()
        val reports = mutableListOf<String>()
        val alerts = mutableListOf<String>()
        for ((key, entry) in pending) {
            // An entry that another run has taken, or that a newer intent replaced, is left to it.
            val stored = readPending(ctx)
            if (left[key] == null || stored[key] != entry) continue
            // Pairs without a matching card stay pending until they appear or expire.
            val dto = cards.firstOrNull { it.pairKey()?.equals(key, true) == true } ?: continue
            // Одна попытка: pending снимается до отправки.
            left.remove(key)
            writePending(ctx, stored - key)
            // If the preset was deleted, the pending entry is already gone and nothing is sent.
            val preset = _items.value.firstOrNull { it.id == entry.first } ?: continue
            val payload = presetPayload(preset)
            val r = repo.updateSettings(dto.session_id, payload)
            // Если капитал не принят, повторить без tab_capital.
            val outcome = if (r is ApiResult.Error && payload.containsKey("tab_capital")) {
                val cause = r.message
                val retry = repo.updateSettings(dto.session_id, payload - "tab_capital")
                if (retry is ApiResult.Success) {
                    alerts += "Набор «${preset.name}» применён к ${pairLabel(key)}, кроме капитала: $cause" +
                        "\n\nОткрой настройки пары и впиши капитал не больше свободного."
                    continue
                }
                retry
            } else {
                r
            }
            when (outcome) {
                is ApiResult.Success -> reports += "Набор «${preset.name}» отправлен паре ${pairLabel(key)}"
                is ApiResult.Error -> alerts +=
                    "Набор «${preset.name}» не применился к ${pairLabel(key)}: ${outcome.message}"
            }
        }
        // Removals are already persisted in the loop, so this write only drops the expired entries
        // from what is stored now, keeping intents set while the updates were sent.
        if (left.size != pending.size) writePending(ctx, readPending(ctx).filter { (k, v) -> k in left || pending[k] != v })
        if (alerts.isNotEmpty()) {
            showNotice(alerts.joinToString("\n\n"))
        }
        return reports.joinToString("\n").ifEmpty { null }
    }

    /** Фоновый прогон применения pending — скоуп живёт в процессе. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    fun applyPendingInBackground(
        ctx: Context, repo: BotRepository, cards: List<SessionCardDto>,
    ) {
        // Only the application context is captured, since the coroutine may outlive the caller.
        val app = ctx.applicationContext
        scope.launch {
            val report = applyPending(app, repo, cards)
            if (report != null) Toast.makeText(app, report, Toast.LENGTH_LONG).show()
        }
    }
}

/** Плоская карта значений пресета (через [textToJson]) плюс капитал, если он задан в пресете. */
fun presetPayload(preset: SettingsPreset): Map<String, JsonElement> = buildMap {
    // Only PRESET_KEYS are sent, in that order; other keys in the preset are ignored.
    for (key in PRESET_KEYS) {
        val raw = preset.values[key] ?: continue
        // Keys with no field definition are skipped.
        val f = SETTING_FIELD_BY_KEY[key] ?: continue
        // A null from textToJson drops the key instead of sending it.
        textToJson(f, raw)?.let { put(key, it) }
    }
    // Capital goes in last, so it replaces any "tab_capital" value put by the loop above.
    preset.capital?.let { cap ->
        SETTING_FIELD_BY_KEY["tab_capital"]?.let { f ->
            textToJson(f, cap.toString())?.let { put("tab_capital", it) }
        }
    }
}

/** Диалог результата применения пресета. */
@Composable
fun PresetNoticeHost() {
    val notice by PresetStore.notice.collectAsState()
    // The dialog shows only while a notice is set.
    val text = notice ?: return
    // Both dismissal paths clear the notice, so the dialog closes.
    AlertDialog(
        onDismissRequest = { PresetStore.dismissNotice() },
        confirmButton = { TextButton(onClick = { PresetStore.dismissNotice() }) { Text("ОК") } },
        title = {
            Text(
                text = if (text.contains("кроме капитала")) "Набор применён без капитала"
                else "Набор не применился",
                color = neonAmber,
                style = TextStyle(fontSize = 15.sp, fontFamily = orbitron),
            )
        },
        text = {
            Text(
                text = text,
                color = textSecondary,
                style = TextStyle(fontSize = 13.sp, fontFamily = montserrat, lineHeight = 19.sp),
            )
        },
        containerColor = neonPanel,
    )
}
