/*
 * Defines which settings make up a preset and compares a preset with a tab's current values. It
 * also draws the bottom sheets for saving, managing and choosing presets. presetChanges walks
 * PRESET_KEYS, compares values through num and same, and lists only the differences, adding the
 * capital at the end. presetDropCovered runs LadderSim and fills missing keys from
 * SETTING_DEFAULTS. SavePresetContent, PresetMenuContent and PresetChooser hold no state of their
 * own: the name, the capital switch and the selected id come from the caller, and changes go back
 * through callbacks.
 */
package com.telbevio.companion.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telbevio.companion.ui.components.NeonButton
import com.telbevio.companion.ui.components.NeonTextField
import com.telbevio.companion.ui.theme.Montserrat
import com.telbevio.companion.ui.theme.NeonBg
import com.telbevio.companion.ui.theme.NeonCyan
import com.telbevio.companion.ui.theme.NeonGreen
import com.telbevio.companion.ui.theme.NeonPanel
import com.telbevio.companion.ui.theme.NeonRed
import com.telbevio.companion.ui.theme.NeonViolet
import com.telbevio.companion.ui.theme.Orbitron
import com.telbevio.companion.ui.theme.ShareTechMono
import com.telbevio.companion.ui.theme.TextFaint
import com.telbevio.companion.ui.theme.TextMuted
import com.telbevio.companion.ui.theme.TextPrimary
import com.telbevio.companion.ui.theme.TextSecondary
import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor

/**
 * Наборы настроек торговых пар.
 *
 * Набор хранится в телефоне: на сервер и в веб-панель он не уходит.
 */

/**
 * Что входит в набор: все настройки, кроме торговой пары и капитала вкладки.
 */
val PRESET_KEYS: List<String> =
    ALL_SETTING_FIELDS.map { it.key }
        .filter { it != "trading_pair" && it != "tab_capital" }

/**
 * Демо-наборы: значения по умолчанию с несколькими изменёнными настройками.
 */
val DEMO_PRESETS: List<SettingsPreset> = listOf(
    SettingsPreset(
        id = "demo-calm",
        name = "Спокойный",
        values = SETTING_DEFAULTS.filterKeys { it in PRESET_KEYS }
            + mapOf(
            "initial_buy_percentage" to "0.75",
            "main_buy_step_percentage" to "95",
            "profit_percentage" to "0.5",
            "psc_min_dist_to_sell_pct" to "3.5",
        ),
        capital = 60.0,
    ),
    SettingsPreset(
        id = "demo-fast",
        name = "Быстрый",
        values = SETTING_DEFAULTS.filterKeys { it in PRESET_KEYS }
            + mapOf(
            "initial_buy_percentage" to "2",
            "main_buy_step_percentage" to "105",
            "profit_percentage" to "0.3",
            "psc_feature_enabled" to "false",
        ),
    ),
)

/** Число из строки настройки ("0,85" → 0.85), либо null если не число. */
private fun num(v: String?): Double? = v?.trim()?.replace(',', '.')?.toDoubleOrNull()

/** Читаемо: "0.5000" → "0.5", "30.0000" → "30", не-число как есть. */
private fun short(v: String?): String {
    // A value that does not parse comes back unchanged, and null becomes "". Whole numbers below
    // 1e9 print as a Long, so "30.0000" gives 30.0 and then "30". Other values are formatted to
    // four decimals and trailing zeros and the dot are trimmed, so "0.12345" gives "0.1235".
    // Locale.US keeps the separator a dot, which the trimEnd('.') relies on.
    val d = num(v) ?: return v.orEmpty()
    // Whole numbers of 1e9 or more skip toLong and go through the "%.4f" path, so 1e10 ends up as
    // "10000000000".
    return if (d == floor(d) && abs(d) < 1e9) d.toLong().toString()
    else "%.4f".format(java.util.Locale.US, d).trimEnd('0').trimEnd('.')
}

/**
 * Совпадают ли два значения настройки.
 *
 * Числа сравниваются как числа ("0.75" и "0.750000000" равны), остальное —
 * строкой без учёта регистра.
 */
private fun same(a: String?, b: String?): Boolean {
    // The numeric comparison applies only when both sides parse. "0,75" and "0.750" are equal
    // within 1e-9.
    val x = num(a); val y = num(b)
    if (x != null && y != null) return abs(x - y) < 1e-9
    // If one side is not a number, the trimmed strings are compared, so "0.75" and "abc" differ.
    // Null and "" count as equal, so a missing value matches an empty one.
    return a.orEmpty().trim().equals(b.orEmpty().trim(), ignoreCase = true)
}

/**
 * Прогноз цикла: какое падение цены выдержит лестница с этими настройками.
 *
 * Считается через LadderSim; чего нет в наборе, берётся из значений по умолчанию.
 */
fun presetDropCovered(values: Map<String, String>): Double? {
    // The lookup falls back from the given values to SETTING_DEFAULTS and then to "". The second
    // argument is always 1000.0, whatever the tab's capital. A null from LadderSim.run turns into
    // a null forecast, which callers use to hide the line.
    val r = LadderSim.run({ values[it] ?: SETTING_DEFAULTS[it] ?: "" }, 1000.0)
    return r?.dropCoveredPct
}

/** Что произойдёт, если применить набор поверх текущих настроек вкладки. */
fun presetChanges(preset: SettingsPreset, current: (String) -> String?): List<PresetChange> {
    // Changes come out in PRESET_KEYS order, followed by the capital, if any.
    val out = mutableListOf<PresetChange>()
    for (key in PRESET_KEYS) {
        // A key the preset does not contain is skipped, so applying the preset leaves that setting
        // as it is instead of resetting it.
        val newV = preset.values[key] ?: continue
        val oldV = current(key)
        // Values that differ only in number format, such as "0.5" and "0.50", produce no change.
        if (same(oldV, newV)) continue
        // A key without a field description is dropped silently, because the label and unit come
        // from that field.
        val f = SETTING_FIELD_BY_KEY[key] ?: continue
        // PSC sub-settings get a "PSC · " prefix so they can be told apart in the list. The on/off
        // switch psc_feature_enabled keeps its plain label.
        val label = if (key.startsWith("psc_") && key != "psc_feature_enabled")
            "PSC · ${f.label}" else f.label
        out += PresetChange(key, label, f.unit, oldV, newV)
    }
    // The capital is considered only when the preset carries one. For example, capital 60.0
    // becomes "60.0", which equals a current "60", so no change is listed.
    preset.capital?.let { cap ->
        val oldCap = current("tab_capital")
        if (!same(oldCap, cap.toString())) {
            // The new capital is shortened for display, for example "60". The old value is passed
            // through as read.
            out += PresetChange("tab_capital", "Капитал вкладки", "USDT",
                oldCap, short(cap.toString()))
        }
    }
    return out
}

/** Падение в процентах: 12.34 → "−12.3%". */
private fun pct(v: Double): String = "−" + "%.1f".format(Locale.US, v) + "%"

/** Как показать набор в ленте: "0.85% · 95% · 0.5%". */
fun presetSummary(p: SettingsPreset): String =
    listOf("initial_buy_percentage", "main_buy_step_percentage", "profit_percentage")
        .joinToString(" · ") { short(p.values[it]) + "%" }

// ─── шторки (нижние bottom-sheet'ы) ──────────────────────────────────────────

private val SheetShape = RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp)

/**
 * A bright border gradient, used for the selected chooser chip.
 */
private val Edge = Brush.linearGradient(
    listOf(NeonCyan.copy(alpha = 0.55f), NeonViolet.copy(alpha = 0.55f))
)

/**
 * A faint version of the same gradient, used for the sheet outline and unselected chips.
 */
private val EdgeQuiet = Brush.linearGradient(
    listOf(NeonCyan.copy(alpha = 0.16f), NeonViolet.copy(alpha = 0.16f))
)

/** Каркас шторки: ручка сверху, свой фон и рамка. */
@Composable
fun SheetFrame(content: @Composable ColumnScope.() -> Unit) {
    // Clipping comes before the background, so the fill gets the rounded top corners. Padding
    // comes last, so the content sits inside the border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(SheetShape)
            .background(NeonPanel)
            .border(1.dp, EdgeQuiet, SheetShape)
            .padding(horizontal = 18.dp, vertical = 12.dp),
    ) {
        // The drag handle is a 40×4 dp bar centred across the width. RoundedCornerShape(50) makes
        // its ends fully round.
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            Box(
                Modifier
                    .width(40.dp)
                    .height(4.dp)
                    .clip(RoundedCornerShape(50))
                    .background(TextFaint)
            )
        }
        Spacer(Modifier.height(14.dp))
        // Caller content is laid out in this Column below the handle and the 14 dp gap.
        content()
    }
}

/**
 * A two-button footer. The cancel box has weight 1 and the OK button weight 1.5, so OK gets about
 * 60% of the width left after the 10 dp gap.
 */
@Composable
private fun SheetButtons(
    cancel: String,
    onCancel: () -> Unit,
    ok: String,
    enabled: Boolean,
    onOk: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Cancel is always clickable. The enabled flag reaches only NeonButton.
        Box(
            Modifier
                .weight(1f)
                .clip(RoundedCornerShape(10.dp))
                .background(TextFaint)
                .clickable(onClick = onCancel)
                .padding(vertical = 16.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(cancel, color = TextSecondary,
                style = TextStyle(fontSize = 12.sp, fontFamily = Orbitron, letterSpacing = 1.sp))
        }
        NeonButton(ok, onOk, Modifier.weight(1.5f), enabled)
    }
}

/**
 * «Сохранить набор» / «Обновить набор».
 *
 * @param capital капитал текущей вкладки; null или 0 — строки с капиталом нет.
 */
@Composable
fun SavePresetContent(
    name: String,
    onName: (String) -> Unit,
    values: Map<String, String>,
    capital: Double?,
    withCapital: Boolean,
    onWithCapital: (Boolean) -> Unit,
    onCancel: () -> Unit,
    onSave: () -> Unit,
    /** non-null = это обновление существующего набора. */
    replacing: String? = null,
    title: String? = null,
    okText: String? = null,
) {
    // The title is chosen in this order: an explicit title, then "update" if replacing is set,
    // then "new". The OK text follows the same rule.
    SheetFrame {
        Text(
            title ?: if (replacing != null) "ОБНОВИТЬ НАБОР" else "НОВЫЙ НАБОР",
            color = NeonCyan,
            style = TextStyle(fontSize = 15.sp, fontFamily = Orbitron, letterSpacing = 2.sp)
        )
        Spacer(Modifier.height(4.dp))
        Text("Текущие настройки пары — под своим именем.",
            color = TextMuted, style = TextStyle(fontSize = 11.sp, fontFamily = Montserrat))
        Spacer(Modifier.height(14.dp))

        NeonTextField(
            name,
            onName,
            "Название, например «Спокойный»",
        )
        Spacer(Modifier.height(14.dp))

        Text("ЧТО ВОЙДЁТ", color = TextMuted,
            style = TextStyle(fontSize = 9.sp, fontFamily = Orbitron, letterSpacing = 2.sp))
        Spacer(Modifier.height(6.dp))
        // The count follows PRESET_KEYS, that is every setting field except the pair and the tab
        // capital. plural makes the noun agree, so 21 gives "настройка" and 25 gives "настроек".
        IncludeRow(
            "✓", NeonGreen,
            "${PRESET_KEYS.size} " +
                plural(PRESET_KEYS.size, "настройка", "настройки", "настроек") +
                " торговли",
            "покупки, продажи, интервалы, защиты, PSC",
        )

        // Капитал вкладки предлагается, только если он есть.
        if (capital != null && capital > 0) {
            // The switch does not change withCapital itself. It reports through onWithCapital, and
            // the caller has to pass the new value back in.
            Row(
                Modifier.fillMaxWidth().padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Mark(if (withCapital) "✓" else "–",
                    if (withCapital) NeonGreen else TextMuted)
                Column(Modifier.weight(1f)) {
                    // The capital is shortened for display, so 60.0 shows as "60 USDT".
                    Text("Капитал вкладки · ${short(capital.toString())} USDT",
                        color = TextPrimary,
                        style = TextStyle(fontSize = 12.sp, fontFamily = Montserrat))
                    Text(
                        if (withCapital) "новые пары получат и его"
                        else "у каждой пары будет свой",
                        color = TextMuted, style = TextStyle(fontSize = 10.sp, fontFamily = Montserrat))
                }
                Switch(checked = withCapital, onCheckedChange = onWithCapital,
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = NeonCyan,
                        checkedTrackColor = NeonCyan.copy(alpha = 0.3f)))
            }
        }

        IncludeRow("✕", TextMuted, "Торговая пара", "не входит: набор подходит любой монете")

        // Прогноз цикла для значений набора.
        val drop = presetDropCovered(values)
        // The forecast is computed from the values parameter. It is recomputed on each
        // recomposition, and a null result hides the line.
        if (drop != null) {
            Spacer(Modifier.height(10.dp))
            // Passing now = null makes LadderLine show a single green value with no arrow.
            LadderLine("Прогноз цикла: выдержит падение", pct(drop), null)
        }

        Spacer(Modifier.height(16.dp))
        // Saving stays disabled while the name is empty or only whitespace. A duplicate name is
        // not checked here.
        SheetButtons(
            "ОТМЕНА",
            onCancel,
            okText ?: if (replacing != null) "ОБНОВИТЬ" else "СОХРАНИТЬ НАБОР",
            enabled = name.isNotBlank(),
            onOk = onSave,
        )
        Spacer(Modifier.height(8.dp))
        // Footnote is the small muted text style defined at the end of the file.
        Footnote("Набор хранится в этом телефоне. На сервер и в веб-панель он не уходит.")
    }
}

/** Строка «галочка/крестик · название · пояснение» для шторки сохранения. */
@Composable
private fun IncludeRow(mark: String, color: Color, title: String, sub: String) {
    // Rows whose mark colour is TextMuted, such as the excluded trading pair, also get a dimmer
    // title colour. This relies on Color equality.
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Mark(mark, color)
        Column(Modifier.weight(1f)) {
            Text(title, color = if (color == TextMuted) TextSecondary else TextPrimary,
                style = TextStyle(fontSize = 12.sp, fontFamily = Montserrat))
            Text(sub, color = TextMuted,
                style = TextStyle(fontSize = 10.sp, fontFamily = Montserrat))
        }
    }
}

@Composable
private fun Mark(mark: String, color: Color) {
    // Padding is applied before size, so the 10 dp gap lies outside the 22 dp circle. The circle
    // is the mark colour at 14% alpha.
    Box(
        Modifier.padding(end = 10.dp).size(22.dp)
            .clip(CircleShape).background(color.copy(alpha = 0.14f)),
        contentAlignment = Alignment.Center,
    ) {
        Text(mark, color = color,
            style = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Bold))
    }
}

/**
 * Меню одного набора: переименовать, обновить текущими настройками, удалить.
 */
@Composable
fun PresetMenuContent(
    preset: SettingsPreset,
    onRename: () -> Unit,
    onUpdate: () -> Unit,
    onDelete: () -> Unit,
    onClose: () -> Unit,
) {
    // Each row only invokes its callback. Closing the sheet or asking for confirmation is left to
    // the caller.
    SheetFrame {
        Text("НАБОР «${preset.name.uppercase()}»",
            color = NeonCyan,
            style = TextStyle(fontSize = 14.sp, fontFamily = Orbitron, letterSpacing = 1.sp))
        Spacer(Modifier.height(10.dp))
        MenuRow("Переименовать", TextPrimary, onRename)
        MenuRow("Обновить текущими настройками пары", TextPrimary, onUpdate)
        MenuRow("Удалить набор", NeonRed, onDelete)
        Spacer(Modifier.height(6.dp))
        MenuRow("Закрыть", TextMuted, onClose)
    }
}

@Composable
private fun MenuRow(text: String, color: Color, onClick: () -> Unit) {
    // The clip comes before clickable so the ripple keeps the rounded shape. The padding comes
    // after, so the whole padded area responds to a tap.
    Text(
        text, color = color,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 14.dp),
        style = TextStyle(fontSize = 14.sp, fontFamily = Montserrat),
    )
}

/**
 * Выбор набора для новой пары.
 *
 * Нет ни одного набора — ничего не показывается.
 */
@Composable
fun PresetChooser(
    presets: List<SettingsPreset>,
    selectedId: String?,
    onSelect: (String?) -> Unit,
) {
    // With an empty list nothing is emitted, not even the heading.
    if (presets.isEmpty()) return
    Text("НАСТРОЙКИ НОВОЙ ПАРЫ", color = TextMuted,
        style = TextStyle(fontSize = 9.sp, fontFamily = Orbitron, letterSpacing = 2.sp))
    Spacer(Modifier.height(6.dp))
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A preset chip shows a capital subtitle only when the preset has a capital. Selection is
        // reported through onSelect and held outside.
        presets.forEach { p ->
            ChooserChip(p.name, p.capital?.let { short(it.toString()) + " USDT" },
                p.id == selectedId) { onSelect(p.id) }
        }
        // The "no preset" chip counts as selected exactly when selectedId is null.
        ChooserChip("Без набора", null, selectedId == null) { onSelect(null) }
    }
    Spacer(Modifier.height(6.dp))
    // When selectedId matches no preset, chosen is null and the fallback text appears. In that
    // case no chip is marked, because selectedId is not null either.
    val chosen = presets.firstOrNull { it.id == selectedId }
    Text(
        if (chosen != null)
            "Набор «${chosen.name}» применится сам, как только пара появится. " +
                "Торговлю включишь кнопкой СТАРТ."
        else "Новая пара возьмёт настройки первой пары, как раньше.",
        color = if (chosen != null) NeonGreen.copy(alpha = 0.85f) else TextMuted,
        style = TextStyle(fontSize = 10.sp, fontFamily = Montserrat, lineHeight = 14.sp),
    )
}

@Composable
private fun ChooserChip(title: String, sub: String?, on: Boolean, onClick: () -> Unit) {
    // The selected state changes the fill to a cyan tint and the border to Edge instead of
    // EdgeQuiet.
    Column(
        Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(if (on) NeonCyan.copy(alpha = 0.12f) else NeonBg.copy(alpha = 0.5f))
            .border(1.dp, if (on) Edge else EdgeQuiet, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The check mark is a prefix shown only for the selected chip. The title stays on one
            // line.
            if (on) Text("✓ ", color = NeonCyan,
                style = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Bold))
            Text(title.uppercase(), color = if (on) NeonCyan else TextSecondary,
                style = TextStyle(fontSize = 10.sp, fontFamily = Orbitron, letterSpacing = 1.sp),
                maxLines = 1)
        }
        if (sub != null) {
            Text(sub, color = if (on) NeonGreen else TextMuted,
                style = TextStyle(fontSize = 10.sp, fontFamily = ShareTechMono))
        }
    }
}

@Composable
private fun LadderLine(label: String, was: String, now: String?, better: Boolean? = null) {
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(NeonCyan.copy(alpha = 0.06f))
            .padding(horizontal = 12.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = TextSecondary, modifier = Modifier.weight(1f),
            style = TextStyle(fontSize = 11.sp, fontFamily = Montserrat))
        Text(was, color = if (now != null) TextMuted else NeonGreen,
            style = TextStyle(fontSize = 12.sp, fontFamily = ShareTechMono))
        if (now != null) {
            Text("  →  ", color = TextFaint, style = TextStyle(fontSize = 11.sp))
            Text(now, color = if (better == true) NeonGreen else NeonRed,
                style = TextStyle(fontSize = 12.sp, fontFamily = ShareTechMono))
        }
    }
}

/**
 * A one-line helper for small muted notes. Its line height of 14 sp keeps wrapped lines readable.
 */
@Composable
private fun Footnote(text: String) = Text(
    text, color = TextMuted,
    style = TextStyle(fontSize = 10.sp, fontFamily = Montserrat, lineHeight = 14.sp),
)

/**
 * This picks the Russian noun form from the last two digits. 1 and 21 take one, 2 to 4 and 22 take
 * few, and 11 to 14, 0 and 5 take many. Negative n leaves a negative remainder, so it falls to
 * many.
 */
private fun plural(n: Int, one: String, few: String, many: String): String {
    val m10 = n % 10; val m100 = n % 100
    return when {
        m10 == 1 && m100 != 11 -> one
        m10 in 2..4 && m100 !in 12..14 -> few
        else -> many
    }
}
