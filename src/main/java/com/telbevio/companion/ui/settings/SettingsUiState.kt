package com.telbevio.companion.ui.settings

import com.telbevio.companion.data.api.CapitalTabDto
import com.telbevio.companion.data.api.NotifyPrefsDto

/**
 * The derived properties below are getters, so they are recomputed from the fields on every
 * access.
 */
data class SettingsUiState(
    val loading: Boolean = false,
    val sessionId: String? = null,
    val pair: String? = null,
    val config: Map<String, String> = emptyMap(),
    val edits: Map<String, String> = emptyMap(),
    val error: String? = null,
    val notInstalled: Boolean = false,

    // Save flow.
    val saving: Boolean = false,
    val message: String? = null,
    val messageIsError: Boolean = false,

    // Apply bar.
    val pendingRequests: Int = 0,
    val awaitingApply: Boolean = false,
    val saveAt: String? = null,
    val detail: String? = null,

    // Capital budget context.
    val accountUsdt: Double? = null,
    val capitalLimit: Double? = null,
    val capitalUsedByOthers: Double = 0.0,
    val capitalOtherTabs: List<CapitalTabDto> = emptyList(),
    val minFirstBuyUsdt: Double = 1.0,
    val exchange: String = "mexc",
    val kcsReserveUsdt: Double? = null,
    // Pair dropdowns.
    val pairs: List<String> = emptyList(),
    val pairsLoading: Boolean = false,
    val pairsError: String? = null,

    // Push notification preferences.
    val notify: NotifyPrefsDto? = null,
    val savingNotify: Boolean = false,
    val notifyError: String? = null,

    // Whether the bot is running; editing is locked while it does.
    val running: Boolean = false,
) {
    /** Edited keys whose value differs from [config], in [edits] order. */
    val dirtyKeys: Set<String> get() =
        edits.filter { (k, v) -> config[k] != v }.keys
    /**
     * Reverting a field to its current value makes it clean again.
     */
    val hasChanges: Boolean get() = dirtyKeys.isNotEmpty()

    /** The edit if any, else what is, else what the engine assumes. */
    fun valueOf(key: String): String =
        edits[key] ?: config[key] ?: SETTING_DEFAULTS[key].orEmpty()

    /** Nobody has set it. */
    fun isDefault(key: String): Boolean =
        !edits.containsKey(key) && !config.containsKey(key)

    /**
     * "На счёте X USDT, другие вкладки заняли Y — этой доступно до Z."
     * Null until the capital limit is known.
     */
    val capitalHint: String? get() {
        val limit = capitalLimit ?: return null
        val others = capitalUsedByOthers
        val head = if (others > 0)
            "На счёте ${fmtMoney(accountUsdt)}, другие вкладки заняли ${fmtMoney(others)} — " +
                "этой доступно до ${fmtMoney(limit)}. Ноль значит «весь счёт»."
        else
            "На счёте ${fmtMoney(accountUsdt)} — больше вписать нельзя. Ноль значит «весь счёт»."
        // KuCoin keeps a KCS reserve for fees outside the capital.
        val kcs = kcsReserveUsdt
        return if (kcs != null)
            "$head На KuCoin ${fmtMoney(kcs)} держится в резерве на KCS для " +
                "комиссий — в капитал до ${fmtMoney(limit)}."
        else head
    }

    /**
     * The edited capital is above what this tab may use (with a 0.01 USDT
     * tolerance). Null while the limit is unknown or the edit doesn't parse.
     */
    val capitalProblem: FieldCheck.Bad? get() {
        val limit = capitalLimit ?: return null
        // Only an edit is checked, even one equal to the stored value. A stored capital that is
        // not being edited never produces a problem here.
        val raw = edits["tab_capital"] ?: return null
        // A comma is read as a decimal point, so "12,5" parses as 12.5. Text that still fails to
        // parse is left to the field check.
        val want = raw.trim().replace(',', '.').toDoubleOrNull() ?: return null
        // Zero or a negative value skips the limit check, since zero means the whole account. The
        // 0.01 tolerance means that with a limit of 100, 100.01 passes and 100.02 is flagged.
        if (want <= 0 || want <= limit + 0.01) return null
        val head = if (capitalUsedByOthers > 0)
            "Больше ${fmtMoney(limit)}: на счёте ${fmtMoney(accountUsdt)}, " +
                "другие вкладки заняли ${fmtMoney(capitalUsedByOthers)}"
        else
            "Больше ${fmtMoney(limit)} на счёте нет"
        val kcs = kcsReserveUsdt
        val suffix = if (kcs != null)
            " (${fmtMoney(kcs)} USDT — резерв на KCS для комиссий)" else ""
        return FieldCheck.Bad(head + suffix, fmtMoney(limit))
    }

    /** Changed fields that fail their check; the capital limit is in [capitalProblem]. */
    val problems: Map<String, FieldCheck.Bad> get() = buildMap {
        for (key in dirtyKeys) {
            // Keys without a field definition are never checked.
            val field = SETTING_FIELD_BY_KEY[key] ?: continue
            val edit = edits[key].orEmpty()
            val res = checkField(field, edit)
            if (res is FieldCheck.Bad) put(key, res)
        }
    }

    /** What the Save button enforces: [problems] plus the capital limit. */
    val allProblems: Map<String, FieldCheck.Bad> get() =
        capitalProblem?.let { problems + ("tab_capital" to it) } ?: problems

    /** Edits are locked while the bot runs. */
    val readOnly: Boolean get() = running

    /**
     * Save stays disabled while a save is in progress, so a second save cannot start before the
     * first finishes.
     */
    val canSave: Boolean get() =
        hasChanges && allProblems.isEmpty() && !saving && !readOnly
}
