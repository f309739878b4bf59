/*
 * Renders the modeling tab, where a trial copy of a pair's bot settings can be edited and its
 * modeled outcome compared with the bot's own reported figures. ModelingPanel reads everything it
 * shows from a ModelingState, sends every edit, reset, reload and preset trial to
 * ModelingViewModel, and keeps only local flags that open its dialogs. Saved presets come from the
 * shared PresetStore flow, loaded once when the panel enters composition, and
 * SaveModelingPresetDialog writes back to it. The smaller composables (SettingEditor, Entry,
 * MiniButton, ModelingDialog, ResultDetails, PositionDetailsDialog) give the panel and its dialogs
 * one look. modelingNumber is the single formatter for the USDT figures shown here.
 */
package com.telbevio.companion.ui.modeling

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telbevio.companion.data.api.ModelingEvent
import com.telbevio.companion.ui.chart.tradeLocalTime
import com.telbevio.companion.ui.settings.ALL_SETTING_FIELDS
import com.telbevio.companion.ui.settings.FieldKind
import com.telbevio.companion.ui.settings.PresetStore
import com.telbevio.companion.ui.settings.filterNumericInput
import com.telbevio.companion.ui.settings.presetSummary
import com.telbevio.companion.ui.theme.Montserrat
import com.telbevio.companion.ui.theme.NeonAmber
import com.telbevio.companion.ui.theme.NeonCyan
import com.telbevio.companion.ui.theme.NeonGreen
import com.telbevio.companion.ui.theme.NeonRed
import com.telbevio.companion.ui.theme.ShareTechMono
import com.telbevio.companion.ui.theme.TextMuted
import com.telbevio.companion.ui.theme.TextPrimary
import com.telbevio.companion.ui.theme.TextSecondary
import java.math.BigDecimal
import java.math.RoundingMode
import android.content.Context
import androidx.compose.material3.Checkbox
import com.telbevio.companion.ui.settings.PRESET_KEYS
import com.telbevio.companion.ui.settings.SettingsPreset
import com.telbevio.companion.ui.theme.neonRed
import com.telbevio.companion.ui.theme.textMuted
import com.telbevio.companion.ui.theme.textSecondary
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.style.TextAlign
import com.telbevio.companion.ui.settings.SettingField
import com.telbevio.companion.ui.settings.settingStep
import com.telbevio.companion.ui.theme.neonAmber
import com.telbevio.companion.ui.theme.neonCyan
import com.telbevio.companion.ui.theme.textFaint
import com.telbevio.companion.ui.theme.textPrimary
import com.telbevio.companion.ui.theme.montserrat
import com.telbevio.companion.ui.theme.shareTechMono
import kotlin.math.ceil
import java.lang.Math.rint
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.TextUnit
import com.telbevio.companion.ui.components.NeonTextField
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.window.DialogProperties
import com.telbevio.companion.ui.chart.ExecutionDialog
import com.telbevio.companion.ui.theme.NeonPanel
import com.telbevio.companion.data.api.ModelingResult
import com.telbevio.companion.ui.chart.ExecutionValue
import com.telbevio.companion.ui.chart.tradeNumber
import com.telbevio.companion.ui.theme.neonBg
import java.time.Instant

// Rounds to five decimals; tiny non-zero values are shown as "<0.00001".
fun modelingNumber(value: String): String {
    // toBigDecimalOrNull gives null for any text that is not a plain decimal, including an empty
    // string, so such values render as an em dash instead of throwing.
    val number = value.toBigDecimalOrNull() ?: return "—"
    // HALF_UP at scale 5 means "1.234565" becomes 1.23457, while "0.000004" becomes 0.00000, with
    // signum zero.
    val rounded = number.setScale(5, RoundingMode.HALF_UP)
    // Only a value that rounds to zero but was not zero reaches this branch. "0.000004" gives
    // "<0.00001" and "-0.000004" gives "-<0.00001", but "0.000005" rounds up to 0.00001 and is
    // printed normally.
    if (rounded.signum() == 0 && number.signum() != 0) {
        return if (number.signum() < 0) "-<0.00001" else "<0.00001"
    }
    // stripTrailingZeros alone can switch to exponent form: 100.00000 becomes 1E+2. toPlainString
    // turns it back into "100", and "2.50000" is shown as "2.5".
    return rounded.stripTrailingZeros().toPlainString()
}

/**
 * Delegates to the chart's formatter so modeled times read the same as trade times on the chart.
 */
fun modelingTime(ms: Long): String = tradeLocalTime(ms)

/**
 * singleField shrinks fonts for a narrow layout. compact moves the preset buttons into the
 * scrolling field list. factual carries the bot's own figures, and showActual forces them into the
 * header even during a trial. onEvent receives a modeled trade picked in the history dialog.
 */
@Composable
fun ModelingPanel(
    vm: ModelingViewModel,
    state: ModelingState,
    compact: Boolean = false,
    singleField: Boolean = false,
    onSelectPeriod: () -> Unit = {},
    factual: FactualComparison? = null,
    showActual: Boolean = false,
    onEvent: (ModelingEvent) -> Unit,
) {
    // rememberSaveable keeps the conditions dialog open across configuration changes. The other
    // flags use plain remember and reset to closed.
    var conditions by rememberSaveable { mutableStateOf(false) }
    // Each of these booleans opens one dialog drawn after the main column; each dialog's dismiss
    // callback sets its flag back to false.
    var details by remember { mutableStateOf(false) }
    var history by remember { mutableStateOf(false) }
    var save by remember { mutableStateOf(false) }
    var presets by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // Collected as state, so the preset list dialog and the save dialog's name-clash check
    // recompose whenever PresetStore publishes a new list.
    val stored by PresetStore.items.collectAsState()
    // The Unit key makes the load run once each time the panel enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { PresetStore.load(context) }
    // May be null before any modeling run. Several dialogs and the history click are gated on it.
    val result = state.shownResult
    // factualDetails opens the bot-report dialog and positionDetails opens the open-position
    // dialog.
    var factualDetails by remember { mutableStateOf(false) }
    var positionDetails by remember { mutableStateOf(false) }
    // Factual figures are shown when requested, outside a trial, or when there is no result yet.
    val showFact = showActual || !state.isTrial || result == null
    // Total, floating result and both counts switch source together, so the header never mixes
    // factual and modeled numbers. With showFact and no factual data, each of them is null and
    // shows a placeholder.
    val displayedTotal = if (showFact) factual?.realized else result?.closed_cycle_profit
    val floating = if (showFact) factual?.floating else result?.unrealized
    // Counts are derived by matching event.side exactly against "buy" and "sell". Any other side
    // value is counted in neither column.
    val buyCount = if (showFact) factual?.buys else result?.events?.count { it.side == "buy" }
    val sellCount = if (showFact) factual?.sells else result?.events?.count { it.side == "sell" }
    // Trial-minus-reference profit, only when both runs use the same capital.
    val modelChange: BigDecimal? =
        if (!showFact && result != null && state.referenceResult != null &&
            state.referenceResult.capital.toBigDecimalOrNull()?.let { result.capital.toBigDecimalOrNull()?.compareTo(it) } == 0
        ) state.referenceResult.closed_cycle_profit.toBigDecimalOrNull()?.let {
            // compareTo ignores scale, so capitals "100" and "100.00" count as equal. Reference
            // profit 10 with trial profit 12.5 gives 2.5. Any capital or profit that does not
            // parse leaves modelChange null, which hides the delta line.
            result.closed_cycle_profit.toBigDecimalOrNull()?.subtract(it)
        }
        else null
    // The reference run disagrees with the bot's own report at three decimals.
    val controlDiffers = state.referenceResult?.closed_cycle_profit?.toBigDecimalOrNull()?.let { control ->
        factual?.realized?.toBigDecimalOrNull()?.let { actual ->
            control.setScale(3, RoundingMode.HALF_UP)
                .compareTo(actual.setScale(3, RoundingMode.HALF_UP)) != 0
        } == true
    } ?: false
    // One shape shared by the field area's background and its border, so the fill and the outline
    // follow the same corners.
    val shape = RoundedCornerShape(14.dp)

    // "My presets" opens the list dialog; "Save to preset" opens the naming dialog.
    // In compact mode they sit at the end of the fields, otherwise below the capital row.
    val presetButtons: @Composable () -> Unit = {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Opens the saved-preset list, from which a preset can be tried in modeling only.
            MiniButton(
                label = "Мои наборы",
                onClick = { presets = true },
                modifier = Modifier
                    .weight(1f)
                    .border(1.dp, NeonCyan.copy(alpha = 0.3f), RoundedCornerShape(8.dp)),
                fontSize = if (singleField) 10.sp else 11.sp,
            )
            // The shorter label fits the narrow singleField layout.
            val saveLabel =
                if (singleField) "Сохранить" else "Сохранить в набор"
            // Saving is disabled while the draft map is empty, because the dialog stores values
            // taken from the draft.
            MiniButton(
                label = saveLabel,
                onClick = { save = true },
                modifier = Modifier
                    .weight(1f)
                    .testTag("model-save-preset")
                    .border(1.dp, NeonCyan.copy(alpha = 0.3f), RoundedCornerShape(8.dp)),
                enabled = state.draft.isNotEmpty(),
                fontSize = if (singleField) 10.sp else 11.sp,
            )
        }
    }
    // The field area below takes weight(1f), so the header, counts and capital row keep their
    // natural height and only the settings list shrinks or scrolls.
    Column(
        modifier = Modifier.fillMaxSize().testTag("modeling-panel"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Header row: the closed-cycle profit on the left, a divider, then the buy/sell counts on
        // the right.
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clickable {
                        // The same tap target opens the factual report or the trial result
                        // breakdown, matching whichever figures the header currently shows.
                        if (showFact) factualDetails = true else details = true
                    },
            ) {
                // Three labels, checked in order: factual, then compare mode showing the reference
                // run, then the trial run.
                Text(
                    text = if (showFact) "Факт · закрытая прибыль"
                    else if (state.compare) "Исходные · закрытая прибыль"
                    else "Проба · закрытая прибыль",
                    color = TextSecondary,
                    fontSize = if (singleField) 8.sp else 10.sp,
                    fontFamily = Montserrat,
                )
                // An unparsable total falls back to 0.0 and is drawn green, so only a value that
                // parses as negative, such as "-0.3", turns red.
                Text(
                    text = displayedTotal?.let { modelingNumber(it) + " USDT" } ?: "Нет данных",
                    modifier = Modifier.testTag("model-result-value"),
                    color = if (displayedTotal == null) TextSecondary
                    else if ((displayedTotal.toDoubleOrNull() ?: 0.0) < 0.0) NeonRed
                    else NeonGreen,
                    style = TextStyle(
                        fontSize = (if (singleField) 18 else 25).sp,
                        fontFamily = ShareTechMono,
                    ),
                )
            }
            // Thin vertical divider whose height follows the singleField font sizes.
            Box(
                Modifier
                    .width(1.dp)
                    .height(if (singleField) 30.dp else 40.dp)
                    .background(NeonCyan.copy(alpha = 0.22f)),
            )
            // The trade history opens only when modeled figures are shown and a result exists,
            // because the list is built from result.events.
            Column(
                modifier = Modifier
                    .weight(0.85f)
                    .testTag("model-history-open")
                    .clickable(enabled = !showFact && result != null) { history = true }
                    .padding(start = 12.dp),
            ) {
                Text(
                    text = "ПОКУПКИ / ПРОДАЖИ",
                    color = TextSecondary,
                    fontSize = (if (singleField) 8 else 10).sp,
                )
                // Both counts must be known, otherwise the placeholder is shown.
                Text(
                    text = if (buyCount != null && sellCount != null) "$buyCount / $sellCount" else "— / —",
                    modifier = Modifier.testTag("model-counts"),
                    color = NeonCyan,
                    style = TextStyle(
                        fontSize = (if (singleField) 19 else 24).sp,
                        fontFamily = ShareTechMono,
                    ),
                )
            }
        }
        // This line is always clickable. The dialog itself decides whether it has modeled or
        // factual data to show.
        Text(
            text = "Открытая позиция: " + (floating?.let { modelingNumber(it) + " USDT" } ?: "нет оценки"),
            modifier = Modifier
                .testTag("model-floating-value")
                .clickable { positionDetails = true },
            color = TextSecondary,
            fontSize = 10.sp,
        )
        // During a trial, a second row keeps the factual profit in view next to either a mismatch
        // warning or the modeled delta.
        if (state.isTrial) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { factualDetails = true },
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(
                    text = "Факт: " + (factual?.realized?.let { modelingNumber(it) + " USDT" } ?: "нет данных"),
                    modifier = Modifier.testTag("model-fact-reference"),
                    color = NeonCyan,
                    fontSize = 10.sp,
                )
                // A mismatch warning takes precedence over the delta. Both sides are rounded to
                // three decimals first: reference 10.0004 against factual 10.0001 gives 10.000 for
                // both and no warning, while 10.0006 becomes 10.001 and triggers it.
                Text(
                    text = if (controlDiffers) "Есть отличие от факта ⓘ"
                    else (
                        modelChange?.let { "Δ модели: " + modelingNumber(it.toPlainString()) + " USDT" }
                            ?: "Сравнение с исходными"
                        ),
                    modifier = if (controlDiffers) Modifier.testTag("model-control-gap") else Modifier,
                    color = if (controlDiffers) NeonAmber else TextSecondary,
                    fontSize = 10.sp,
                )
            }
        }
        // Thin progress bar shown only while state.loading is true.
        if (state.loading) {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth().height(2.dp),
                color = NeonCyan,
            )
        }
        // Bordered frame with weight(1f). The inner column fills it and scrolls, so long field
        // lists never push the capital row off screen.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(Color(0xFF0A1118), shape)
                .border(1.dp, NeonCyan.copy(alpha = 0.28f), shape),
        ) {
            // The padding comes after verticalScroll, so it scrolls with the content instead of
            // framing the viewport.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(if (singleField) 6.dp else 10.dp)
                    .testTag("modeling-fields"),
            ) {
                // Any error text is placed above everything else in the scroll area so it is seen
                // first.
                state.error?.let {
                    Text(
                        text = it,
                        modifier = Modifier.padding(bottom = 8.dp),
                        color = NeonRed,
                        fontSize = 12.sp,
                        fontFamily = Montserrat,
                    )
                }
                // A calculation stage, when present, replaces the default caption. The amber
                // colour marks trial mode either way.
                Text(
                    text = state.calculationStage
                        ?: if (state.isTrial) "Расчётная оценка" else "Измените настройки для сравнения",
                    color = if (state.isTrial) NeonAmber else TextSecondary,
                    fontSize = 10.sp,
                )
                // "!= true" also fires when history is null. The warning is kept back until the
                // original settings have loaded, so it does not flash during the first load.
                if (state.history?.canModel != true && state.original.isNotEmpty()) {
                    Text(
                        text = "Расчёт недоступен · история неполная",
                        modifier = Modifier.testTag("model-history-incomplete"),
                        color = NeonAmber,
                        fontSize = 10.sp,
                    )
                }
                // An empty original map means the pair's settings are not loaded yet. The only
                // action then is to request them again through vm.load.
                if (state.original.isEmpty()) {
                    Text(
                        text = "Загружаем настройки этой пары",
                        color = TextSecondary,
                        fontSize = 12.sp,
                    )
                    MiniButton(label = "Обновить настройки", onClick = vm::load)
                } else {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = "НАСТРОЙКИ ПРОБЫ",
                            modifier = Modifier.weight(1f),
                            color = TextSecondary,
                            fontSize = 10.sp,
                            fontFamily = Montserrat,
                        )
                        // Opens the dialog that explains the calculation conditions.
                        MiniButton(
                            label = "ⓘ",
                            onClick = { conditions = true },
                            modifier = Modifier.width(32.dp).testTag("model-conditions"),
                            fontSize = 17.sp,
                        )
                        // Mirrors the header label, so the user can see which figures the edits
                        // are being compared against.
                        Text(
                            text = if (showFact) "Факт"
                            else if (state.compare) "Модель · исходные"
                            else "Модель · проба",
                            modifier = Modifier.testTag("model-mode"),
                            color = NeonCyan,
                            fontSize = 11.sp,
                        )
                        // vm.reset restores the trial draft. The field borders use draft versus
                        // original to show which settings differ.
                        MiniButton(
                            label = "↶",
                            onClick = vm::reset,
                            modifier = Modifier.width(36.dp).testTag("model-reset"),
                            fontSize = 22.sp,
                        )
                    }
                    // Pair-kind fields and tab_capital get no editor here. tab_capital still
                    // travels in the draft and shows up in the save dialog.
                    ALL_SETTING_FIELDS
                        .filter { it.kind != FieldKind.PAIR && it.key != "tab_capital" }
                        .forEach { field ->
                            // The fee limit depends on the exchange.
                            val adjusted = if (field.key == "fee_percentage") {
                                // For one specific exchange value the fee cap becomes 1.0, and for
                                // every other exchange 0.1. Only this copy of the field changes,
                                // not the shared definition.
                                field.copy(max = if (state.exchange == "bybit") 1.0 else 0.1)
                            } else {
                                field
                            }
                            // Positional arguments: the shown value or "" when absent, a changed
                            // flag when draft and original differ for the key, editing disabled in
                            // compare mode, and two label lines. Each edit goes to vm.edit under
                            // the field key.
                            SettingEditor(
                                adjusted,
                                state.shown[field.key] ?: "",
                                state.draft[field.key] != state.original[field.key],
                                Modifier.fillMaxWidth(),
                                !state.compare,
                                2,
                            ) { vm.edit(field.key, it) }
                        }
                    // In compact mode the preset buttons scroll with the fields instead of
                    // occupying fixed space below.
                    if (compact) {
                        presetButtons()
                    }
                    // A one-pixel tagged marker at the very end of the list, so the end of the
                    // scroll content can be located.
                    Spacer(
                        Modifier
                            .height(1.dp)
                            .fillMaxWidth()
                            .testTag("modeling-end"),
                    )
                }
            }
        }
        // Initial capital for the modeled history, edited separately from the per-setting fields.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier
                    .weight(1f)
                    .border(1.dp, NeonCyan.copy(alpha = 0.35f), RoundedCornerShape(8.dp))
                    .padding(horizontal = 9.dp, vertical = 4.dp),
            ) {
                Text(
                    text = "Капитал, USDT",
                    color = TextSecondary,
                    fontSize = (if (singleField) 9 else 10).sp,
                    fontFamily = Montserrat,
                )
                Box {
                    // The placeholder sits in the same Box under the text field, so it shows
                    // through only while the capital is blank.
                    if (state.capital.isBlank()) {
                        Text(
                            text = "Укажите сумму",
                            color = TextMuted,
                            fontSize = 12.sp,
                            fontFamily = Montserrat,
                        )
                    }
                    // The two positional booleans mean decimals are allowed and negatives are not,
                    // the same order as the named arguments in applySettingInput.
                    BasicTextField(
                        value = state.capital,
                        onValueChange = { vm.capital(filterNumericInput(it, true, false)) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 23.dp)
                            .testTag("model-initial-capital"),
                        textStyle = TextStyle(
                            color = TextPrimary,
                            fontSize = 20.sp,
                            fontFamily = ShareTechMono,
                        ),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        singleLine = true,
                        cursorBrush = SolidColor(NeonCyan),
                    )
                }
            }
        }
        // Outside compact mode the preset buttons stay fixed below the capital row.
        if (!compact) {
            presetButtons()
        }
    }
    // Dialogs are composed after the column, so they appear over it. The model result is passed
    // only when trial figures are shown; otherwise the dialog uses the factual data alone.
    if (positionDetails) {
        PositionDetailsDialog(
            factual,
            if (showFact) null else result,
            state.pair,
        ) { positionDetails = false }
    }
    // The refresh button inside the dialog reloads the chart history through vm.refreshChart.
    if (conditions) {
        ModelingDialog("О расчёте", { conditions = false }) {
            Text(
                text = "Проба использует сохранённую историю работы бота. Масштаб графика меняет только просмотр.",
                color = TextSecondary,
                fontSize = 12.sp,
            )
            Text(
                text = "Точность зависит от полноты котировок и условий исполнения. Настройки пробы применяются ко всему периоду.",
                color = TextSecondary,
                fontSize = 12.sp,
            )
            MiniButton(label = "Обновить историю", onClick = vm::refreshChart)
        }
    }
    // Any missing factual field is replaced by placeholder text in these strings rather than
    // hiding the row.
    if (factualDetails) {
        ModelingDialog("Настоящий результат", { factualDetails = false }) {
            Text(
                text = factual?.note ?: "Отчёт бота пока недоступен",
                color = TextSecondary,
                fontSize = 12.sp,
            )
            Text(
                text = "Закрытые циклы: " + (factual?.realized ?: "нет данных") + " USDT",
                color = TextPrimary,
            )
            Text(
                text = "Открытая позиция: " + (factual?.floating ?: "нет данных") + " USDT",
                color = TextPrimary,
            )
            Text(
                text = "Отчёт: " + (factual?.updatedAt ?: "дата неизвестна"),
                color = TextMuted,
                fontSize = 11.sp,
            )
            // The reference block appears only when a reference run exists.
            val baseline = state.referenceResult
            if (baseline != null) {
                Text(
                    text = "Контрольный расчёт · исходные настройки",
                    color = NeonCyan,
                    fontSize = 12.sp,
                )
                Text(
                    text = "Закрытые циклы: " + modelingNumber(baseline.closed_cycle_profit) + " USDT",
                    color = TextPrimary,
                )
                Text(
                    text = "Открытая позиция: " + modelingNumber(baseline.unrealized) + " USDT",
                    color = TextPrimary,
                )
                // This uses state.result rather than shownResult, so the trial profit is listed
                // even when the header is showing other figures.
                state.result?.let { trial ->
                    Text(
                        text = "Проба · закрытые циклы: " + modelingNumber(trial.closed_cycle_profit) + " USDT",
                        color = TextPrimary,
                    )
                }
                // Present only under the same conditions as the header delta: trial figures shown
                // and both runs using equal capital.
                modelChange?.let {
                    Text(
                        text = "Изменение в модели: " + modelingNumber(it.toPlainString()) + " USDT",
                        color = NeonCyan,
                    )
                }
                Text(
                    text = "Исходная модель может отличаться от факта из-за сохранённых данных и исполнения. Изменение относительно неё — расчётная оценка.",
                    color = NeonAmber,
                    fontSize = 11.sp,
                )
            }
        }
    }
    // Both the flag and a non-null result are required. If the result disappears, the dialog stops
    // drawing without resetting its flag.
    if (details && result != null) {
        ModelingDialog("Результат пробы", { details = false }) {
            ResultDetails(result)
        }
    }
    // Scrolling is turned off for this frame because the LazyColumn scrolls on its own, and a
    // LazyColumn inside a verticalScroll parent fails measurement.
    if (history && result != null) {
        ModelingDialog("Расчётные сделки", { history = false }, false) {
            LazyColumn(modifier = Modifier.fillMaxWidth().testTag("model-history")) {
                // Events are numbered from 1 in list order.
                itemsIndexed(result.events) { index, event ->
                    Text(
                        text = "${index + 1}. ${event.side}",
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // Passes the chosen event up, then closes the list so the caller's
                                // view of that event is not hidden.
                                onEvent(event)
                                history = false
                            }
                            .padding(vertical = 6.dp),
                        color = TextPrimary,
                        fontSize = 12.sp,
                    )
                }
                // An empty event list gets an explicit message instead of a blank dialog.
                if (result.events.isEmpty()) {
                    item {
                        Text(text = "Сделок нет", color = TextMuted, fontSize = 12.sp)
                    }
                }
                // Trailing space so the last row is not flush with the dialog's bottom edge.
                item {
                    Spacer(Modifier.height(8.dp))
                }
            }
        }
    }
    // Receives the stored presets so the dialog can avoid name clashes, and the modeling capital
    // so it can optionally be saved with the preset.
    if (save) {
        SaveModelingPresetDialog(state.draft, stored, state.capital) { save = false }
    }
    // Lists saved presets; trying one changes only the modeling draft.
    if (presets) {
        ModelingDialog("Мои наборы", { presets = false }) {
            Text(
                text = "Подстановка меняет только моделирование",
                color = TextSecondary,
                fontSize = 12.sp,
            )
            // A storage error from PresetStore is shown above the list when present.
            PresetStore.storageError?.let {
                Text(text = it, color = NeonAmber, fontSize = 11.sp)
            }
            if (stored.isEmpty()) {
                Text(text = "Сохранённых наборов пока нет", color = TextMuted)
            }
            // Each preset shows its name, a summary line and a try button that hands the preset to
            // vm.tryPreset and closes the dialog.
            stored.forEach { p ->
                Text(
                    text = p.name,
                    modifier = Modifier.padding(top = 12.dp),
                    color = TextPrimary,
                    fontFamily = Montserrat,
                )
                Text(
                    text = presetSummary(p),
                    color = TextMuted,
                    fontSize = 11.sp,
                )
                MiniButton(
                    label = "Примерить в моделировании",
                    onClick = {
                        vm.tryPreset(p)
                        presets = false
                    },
                )
            }
        }
    }
}

/**
 * Saves the current trial draft as a named preset. Only PRESET_KEYS values are kept, and both
 * capitals are added only when the checkbox is ticked. The dialog closes only after
 * PresetStore.save reports success.
 */
@Composable
fun SaveModelingPresetDialog(draft: Map<String, String>, stored: List<SettingsPreset>, initialCapital: String? = null, onDismiss: () -> Unit) {
    // Name, capital checkbox and error message are local to this dialog and start empty each time
    // it opens.
    val context = LocalContext.current; var name by remember { mutableStateOf("") }; var includeCapital by remember { mutableStateOf(false) }; var error by remember { mutableStateOf<String?>(null) }
    ModelingDialog("Сохранить в набор", { onDismiss() }) {
        // Names longer than 120 characters are cut off as they are typed.
        Entry("Название набора", name, { name = it.take(120) }, KeyboardType.Text, tag = "preset-name")
        // The checkbox decides whether the tab capital and the modeling start capital go into the
        // preset.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = includeCapital, onCheckedChange = { includeCapital = it })
            Text("Также сохранить капитал вкладки", color = textSecondary, fontSize = 12.sp)
        }
        // Shows the two capitals that will be stored, so they can be checked before saving.
        if (includeCapital) Text(
            "Лимит вкладки: ${draft["tab_capital"]} USDT; начальные деньги истории: ${initialCapital?.takeIf { it.isNotBlank() } ?: "не заданы"} USDT",
            color = textMuted,
            fontSize = 11.sp,
        )
        Text("Сохраняются пробные настройки, даже при сравнении с исходными. Бот продолжает работать со своими значениями.", color = textSecondary, fontSize = 12.sp)
        error?.let { Text(it, color = neonRed) }
        // The name is trimmed before the clash check, so "A " and "A" clash. With "A" and "A (2)"
        // already stored, the suffix loop settles on "A (3)". Each save gets a random UUID id and
        // the current time in milliseconds.
        MiniButton("Сохранить набор", enabled = name.isNotBlank(), onClick = {
            val existing = stored.map { it.name }.toSet()
            val base = name.trim()
            // Append " (2)", " (3)", ... until the name no longer clashes with a stored preset
            var saveName = base
            var suffix = 2
            while (saveName in existing) saveName = "$base (${suffix++})"
            val capital = draft["tab_capital"]?.toDoubleOrNull()
            val candidate = SettingsPreset(
                id = java.util.UUID.randomUUID().toString(),
                name = saveName,
                values = draft.filterKeys(PRESET_KEYS::contains),
                capital = capital.takeIf { includeCapital },
                savedAt = System.currentTimeMillis(),
                modelingInitialCapital = initialCapital.takeIf { includeCapital },
            )
            when {
                // The checks run in order and the first failure stops the save. The tab capital
                // must parse, be finite and not be negative, so 0 passes; the modeling start
                // capital must be finite and strictly above zero, so 0 fails.
                includeCapital && capital == null -> error = "Проверьте капитал вкладки"
                // The previous branch already handled a null capital, so the non-null assertion
                // here follows from that order.
                includeCapital && (!capital!!.isFinite() || capital < 0.0) -> error = "Проверьте капитал вкладки"
                includeCapital && initialCapital?.toDoubleOrNull()?.let { it.isFinite() && it > 0.0 } != true ->
                    error = "Укажите начальные деньги в условиях моделирования"
                // save returns whether the preset was stored. On false, the store's own error text
                // is shown, or a generic message when it has none.
                PresetStore.save(context, candidate) -> onDismiss()
                else -> error = PresetStore.storageError ?: "Не удалось сохранить набор"
            }
        })
    }
}

/**
 * Explains the basis of the calculation, shows the span of the loaded chart, offers history and
 * exchange-rule reloads, and edits the rounding and minimum rules through vm.rule.
 */
@Composable
private fun ConditionsEditor(
    vm: ModelingViewModel,
    state: ModelingState,
    onSelectPeriod: () -> Unit,
) {
    Text(
        "Период определяется сохранённой историей работы пары. Приближение и прокрутка графика меняют только просмотр. Исходные и пробные настройки рассчитываются на одинаковых ценах и начальных условиях.",
        color = TextSecondary,
        fontSize = 11.sp,
    )
    // The span needs both chart ends. The largest gap between stored prices is shown in seconds by
    // dividing the millisecond value by 1000.
    val scope = if (state.chartStart != null && state.chartEnd != null) {
        "${modelingTime(state.chartStart)} — ${modelingTime(state.chartEnd)}; ${state.chartPoints} цен; " +
            "наибольший шаг ${state.chartMaxStepMs / 1000} с"
    } else "Ждём график выбранной пары"
    Text(scope, color = NeonCyan, fontSize = 11.sp)
    Text(
        "Цены зафиксированы на время примерки. Новые наблюдения подключаются явным обновлением истории.",
        color = TextMuted,
        fontSize = 10.sp,
    )
    MiniButton("Обновить историю пары", vm::refreshChart)
    val history = state.history
    // A non-blank history reason wins. Otherwise the archive source gets its own note, and any
    // other case, including no history at all, gets the incomplete-history warning.
    val note = history?.reason?.takeIf { it.isNotBlank() }
        ?: if (state.history?.source == "archive") {
            "Используются наблюдения бота до прореживания. Движение между опросами, объёмы и очередь заявок неизвестны."
        } else {
            "Полная история не подтверждена. Старый график может содержать редкие точки и свечную подложку. По нему нельзя рассчитать результат за всё время работы бота."
        }
    Text(note, color = NeonAmber, fontSize = 10.sp)

    // Loads the exchange's current rules. The note below warns that current rules do not confirm
    // historical ones.
    MiniButton("Загрузить текущие правила биржи", vm::loadRules)
    Text(
        state.rulesNote ?: "Укажите условия округления и минимумов. Текущие правила не подтверждают исторические.",
        color = NeonAmber,
        fontSize = 10.sp,
    )
    // Six rule keys with their labels. mapOf keeps insertion order, so the entries always appear
    // in this sequence.
    val labels = mapOf(
        "quantity_step" to "Шаг количества монет",
        "price_tick" to "Шаг цены",
        "cost_step" to "Шаг суммы покупки, USDT",
        "min_quantity" to "Минимум монет в заявке",
        "market_min_cost" to "Справочный минимум, USDT",
        "execution_min_cost" to "Минимум исполнения, USDT",
    )
    // Entry's default Decimal keyboard means every rule value is filtered to non-negative numeric
    // text before reaching vm.rule.
    labels.forEach { (k, label) ->
        Entry(label, state.rules[k] ?: "", { vm.rule(k, it) })
    }
    Text(
        "Условное исполнение: покупка по следующей сохранённой цене; limit sell — по лимиту после последующей точки строго выше него. Объём и очередь неизвестны, частичные исполнения не восстанавливаются. Комиссия покупки Bybit — монетами, продажи — USDT.",
        color = TextMuted,
        fontSize = 11.sp,
    )
    // Date of the original settings snapshot, or a placeholder when unknown.
    Text(
        "Исходный снимок: ${state.updatedAt ?: "дата неизвестна"}",
        color = TextMuted,
        fontSize = 10.sp,
    )
}

// One editable setting: a label that toggles its hint when tapped, then either a
// switch or a numeric field with step buttons and, for bounded values, a slider.
@Composable
private fun SettingEditor(
    field: SettingField,
    value: String,
    changed: Boolean,
    modifier: Modifier,
    enabled: Boolean,
    labelLines: Int,
    onValue: (String) -> Unit,
) {
    // Local to each editor; tapping the label flips it to show or hide the field's description.
    var help by remember { mutableStateOf(false) }
    // The border turns amber when the value differs from the original. The tag includes the field
    // key so each editor can be found on its own.
    Column(
        modifier.testTag("model-setting-${field.key}").border(
            1.dp,
            (if (changed) neonAmber else neonCyan).copy(alpha = .22f),
            RoundedCornerShape(10.dp),
        ).padding(8.dp),
        Arrangement.Top,
        Alignment.Start,
    ) {
        // The unit is appended in parentheses only when it is not empty.
        Text(
            field.label + if (field.unit.isEmpty()) "" else " (${field.unit})",
            Modifier.clickable { help = !help },
            color = textSecondary,
            fontSize = 12.sp,
            fontFamily = montserrat,
            maxLines = labelLines,
        )
        if (help) Text(field.desc, Modifier.padding(vertical = 5.dp), color = textMuted, fontSize = 10.sp)
        // Toggle values are kept as the strings "true" and "false". Any other stored text shows
        // the switch as off.
        if (field.kind == FieldKind.TOGGLE) Switch(
            checked = value == "true",
            onCheckedChange = { onValue(it.toString()) },
            enabled = enabled,
        )
        else Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // The step result is applied only when modelingStep returns a value; null leaves the
            // field as it is.
            MiniButton(
                "\u2212", { modelingStep(field, value, -1)?.let(onValue) }, Modifier.width(36.dp),
                enabled,
                fontSize = 22.sp,
            )
            // Typed text goes to onValue as entered, with no numeric filtering in this editor.
            BasicTextField(
                value = value,
                onValueChange = onValue,
                modifier = Modifier.weight(1f).heightIn(min = 36.dp).testTag("model-field-${field.key}"),
                enabled = enabled,
                textStyle = TextStyle(
                    color = if (changed) neonAmber else textPrimary,
                    fontSize = 23.sp,
                    fontFamily = shareTechMono,
                    textAlign = TextAlign.Center,
                ),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
                cursorBrush = SolidColor(neonCyan),
            )
            // Mirror of the minus button, stepping by +1.
            MiniButton(
                "+", { modelingStep(field, value, 1)?.let(onValue) }, Modifier.width(36.dp),
                enabled,
                fontSize = 22.sp,
            )
        }
        // The lower bound defaults to 0. Integer fields round it up, so a min of 0.5 becomes 1.0.
        val floor = (field.min ?: 0.0).let { minimum -> if (field.kind == FieldKind.INTEGER) ceil(minimum) else minimum }
        // A missing max falls back to the floor, which leaves an empty range and no slider.
        // Integer fields round down, so 10.7 becomes 10.
        val ceiling = (field.max ?: floor).let { maximum -> if (field.kind == FieldKind.INTEGER) kotlin.math.floor(maximum) else maximum }
        val numeric = value.toDoubleOrNull()
        // The slider appears only for values that parse and a range with positive width.
        if (numeric != null && ceiling > floor) {
            // The value is clamped only for drawing. A drag snaps to whole steps with rint, then
            // clamps again: step 0.5 and 2.3 gives 4.6, then 5, then 2.5, while 2.25 gives 4.5 and
            // rint rounds half to even, giving 2.0. toBigDecimal on a Double goes through its
            // decimal text, so a step of 0.1 stays exactly 0.1.
            Slider(
                value = numeric.coerceIn(floor, ceiling).toFloat(),
                onValueChange = { selected ->
                    val step = settingStep(field)
                    val stepped = step.toBigDecimal() * rint(selected / step).toLong().toBigDecimal()
                    val bounded = stepped.max(floor.toBigDecimal()).min(ceiling.toBigDecimal())
                    onValue(if (field.kind == FieldKind.INTEGER) bounded.toLong().toString() else bounded.stripTrailingZeros().toPlainString())
                },
                modifier = Modifier.fillMaxWidth().height(30.dp),
                enabled = enabled,
                valueRange = floor.toFloat()..ceiling.toFloat(),
                thumb = { Box(Modifier.size(18.dp).shadow(5.dp, CircleShape, ambientColor = neonCyan, spotColor = neonCyan).background(neonCyan, CircleShape)) },
                track = {
                    val ratio = ((numeric - floor) / (ceiling - floor)).toFloat().coerceIn(0f, 1f)
                    Box(
                        Modifier.fillMaxWidth().height(4.dp).background(textFaint, RoundedCornerShape(2.dp)),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The fill shows where the current value sits, not the drag position.
                        // Floor 0, ceiling 10 and value 2.5 fill a quarter; values outside the
                        // range fill nothing or everything.
                        Box(
                            Modifier
                                .fillMaxWidth(ratio)
                                .height(4.dp)
                                .background(neonCyan, RoundedCornerShape(2.dp)),
                        )
                    }
                },
                colors = SliderDefaults.colors(thumbColor = neonCyan, activeTrackColor = neonCyan, inactiveTrackColor = textFaint),
            )
        }
    }
}

/** Accessors for the setting editor's help-visibility state. */
private fun writeHelp(help: MutableState<Boolean>, value: Boolean) {
    // Writes straight into the MutableState, so a composable reading it recomposes.
    help.value = value
}

private fun readHelp(help: MutableState<Boolean>): Boolean = help.value

/** Filters a setting field's input; decimals are allowed unless the field is an integer. */
private fun applySettingInput(onValue: (String) -> Unit, field: SettingField, it: String) {
    // Negative input is never allowed on this path.
    onValue(filterNumericInput(it, allowDecimal = field.kind != FieldKind.INTEGER, allowNegative = false))
}

/**
 * Fields with a Text keyboard pass input through unchanged, as the preset name does; only the
 * Decimal keyboard filters.
 */
@Composable
private fun Entry(
    label: String,
    value: String,
    onValue: (String) -> Unit,
    keyboard: KeyboardType = KeyboardType.Decimal,
    tag: String = "",
) {
    Text(
        label,
        color = textSecondary,
        fontSize = 11.sp,
        fontFamily = montserrat,
        modifier = Modifier.padding(top = 8.dp, bottom = 3.dp),
    )
    // Decimal entries are filtered to non-negative numeric input.
    // The optional `tag` is applied as a test tag when it is non-empty.
    NeonTextField(value, {
        onValue(if (keyboard == KeyboardType.Decimal) filterNumericInput(it, allowDecimal = true, allowNegative = false) else it)
    }, label, Modifier.fillMaxWidth().then(if (tag.isEmpty()) Modifier else Modifier.testTag(tag)), keyboardType = keyboard)
}

/**
 * The clickable comes before background and padding, so the whole padded area reacts to taps. A
 * disabled button ignores taps and draws its label muted; selected adds a faint cyan fill.
 */
@Composable
fun MiniButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    selected: Boolean = false,
    fontSize: TextUnit = 12.sp,
) {
    // The 36dp minimum height keeps short labels at a usable touch size.
    Box(
        modifier = modifier.clickable(enabled, onClick = onClick)
            .background(if (selected) neonCyan.copy(0.12f) else Color.Transparent, RoundedCornerShape(7.dp))
            .heightIn(min = 36.dp).padding(horizontal = 7.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = if (enabled) neonCyan else textMuted, fontSize = fontSize, fontFamily = montserrat)
    }
}

// ============================================================================
// Dialogs that show and explain the details of a modeling result or event.
// ============================================================================

/**
 * Common frame for the modeling tab's own dialogs: title, close button, the app's colours and
 * content that scrolls unless told not to.
 */
@Composable
fun ModelingDialog(
    title: String,
    onDismiss: () -> Unit,
    scrollContent: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The close button and a tap outside both call onDismiss, so the caller's flag is the only
    // thing that keeps the dialog open. Turning off the platform default width lets the 92% width,
    // capped at 540dp, take effect.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Закрыть", color = TextPrimary) }
        },
        title = {
            Text(
                title,
                color = TextPrimary,
                fontFamily = Montserrat,
                fontSize = 16.sp,
            )
        },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                modifier = Modifier
                    .heightIn(max = 480.dp)
                    .then(if (scrollContent) Modifier.verticalScroll(rememberScrollState()) else Modifier),
            ) {
                // The column caps content at 480dp. Callers that bring their own scrolling list
                // pass scrollContent false.
                content()
            }
        },
        containerColor = NeonPanel,
        modifier = Modifier
            .widthIn(max = 540.dp)
            .fillMaxWidth(0.92f)
            .border(1.dp, NeonCyan.copy(alpha = 0.4f), RoundedCornerShape(24.dp)),
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    )
}

/**
 * Details of a SINGLE modeled trade, shown through `ExecutionDialog` with the given sequence
 * number.
 */
@Composable
fun ModelingEventDetails(event: ModelingEvent, pair: String = "", sequence: Int? = null, onDismiss: () -> Unit) {
    // single() throws unless modelExecutionMarkers returns exactly one marker for the one event.
    // The given sequence replaces the marker's own number.
    ExecutionDialog(
        marker = modelExecutionMarkers(listOf(event)).single()
            .copy(sequence = sequence),
        pair = pair,
        onDismiss = onDismiss,
        model = true,
    )
}

// Lays out the labelled figures of a modeling result and its time range.
// The coin balance is shown as is; the other figures go through modelingNumber.
@Composable
private fun ResultDetails(r: ModelingResult) {
    // Label and value pairs in display order, each value kept as its raw string.
    val rows = listOf(
        "Прибыль полностью закрытых циклов" to r.closed_cycle_profit,
        "Прибыль всех исполненных продаж" to r.realized,
        "Оценка открытых монет" to r.remaining_value,
        "Результат открытой позиции" to r.unrealized,
        "Общий результат" to r.total,
        "Комиссии (оценка USDT)" to r.fees,
        "Остаток денег" to r.cash,
        "Остаток монет" to r.coins,
        "Касса стратегии" to r.strategy_cash,
        "Максимальная просадка, %" to r.drawdown_pct,
    )
    // The coin balance is printed as given, so a balance like "0.123456789" keeps all its digits,
    // while money figures are cut to five decimals by modelingNumber.
    rows.forEach { (label, value) -> Text("$label: ${if (label == "Остаток монет") value else modelingNumber(value)}", color = TextSecondary, fontSize = 12.sp, modifier = Modifier.padding(vertical = 3.dp)) }
    // Start and end of the modeled period, in the chart's time format.
    Text("${modelingTime(r.start)} — ${modelingTime(r.end)}", color = TextMuted, fontSize = 10.sp)
    Text("Расчётная оценка. Открытая позиция оценена по последней цене.", color = TextSecondary, fontSize = 11.sp)
}

/**
 * Each figure prefers the modeled value when it parses and falls back to the factual one. The pair
 * is cut before '/' and '@', so "BTC/USDT" gives the coin symbol "BTC".
 */
@Composable
fun PositionDetailsDialog(
    factual: FactualComparison?,
    model: ModelingResult?,
    pair: String,
    onDismiss: () -> Unit
) {
    ModelingDialog(title = "Открытая позиция", onDismiss = onDismiss) {
        val coins = model?.coins?.toDoubleOrNull()
        val value = model?.remaining_value?.toDoubleOrNull() ?: factual?.positionValue
        val unrealized = model?.unrealized?.toDoubleOrNull() ?: factual?.floating?.toDoubleOrNull()
        val symbol = pair.substringBefore('/').substringBefore('@')
        // The caption marks figures as modeled; factual data gets no caption.
        if (model != null) {
            Text("Расчётная позиция", color = neonCyan, fontSize = 11.sp)
        }
        Column(
            Modifier
                .fillMaxWidth()
                .background(neonBg.copy(alpha = .6f), RoundedCornerShape(16.dp))
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Coins appear only for a modeled position with a parsable coin balance.
            coins?.let { ExecutionValue("Монеты", "${tradeNumber(it)} $symbol") }
            // Buy counts of the main and extra cycles come only from the factual report. The extra
            // cycle is listed only when it has buys.
            if (model == null) {
                factual?.openBuys?.let { ExecutionValue("Покупок в основном цикле", it.toString()) }
                factual?.parallelBuys?.takeIf { it > 0 }?.let { ExecutionValue("В дополнительном цикле", it.toString()) }
            }
            // Average entry price: position value minus unrealized result, per coin
            val averagePrice = if (model != null && coins != null && coins > 0.0) {
                (value!! - unrealized!!) / coins
            } else {
                factual?.averagePrice
            }
            // With a model and coins above zero, the average is value minus unrealized result,
            // divided by coins: 105 minus 5 over 2 coins gives 50. Otherwise the factual average
            // is used, if present.
            averagePrice?.let {
                ExecutionValue(
                    if (model == null) "Средняя цена основного цикла" else "Средняя цена",
                    "${tradeNumber(it)} USDT"
                )
            }
            (model?.last_price?.toDoubleOrNull() ?: factual?.currentPrice)?.let {
                // Price used for the valuation: the model's last price if it parses, otherwise the
                // factual current price.
                ExecutionValue("Цена оценки", "${tradeNumber(it)} USDT")
            }
            // Position value, resolved above from the model or the factual data.
            ExecutionValue("Оценка позиции", "${tradeNumber(value)} USDT")
            // A "+" is prefixed only for a positive result. The third argument is true for zero or
            // above, false below zero and null when the result is unknown.
            ExecutionValue("Результат позиции", "${if ((unrealized ?: 0.0) > 0) "+" else ""}${tradeNumber(unrealized)} USDT", unrealized?.let { it >= 0 })
        }
        (if (model != null) model.end else factual?.updatedAt?.let { value -> runCatching { Instant.parse(value).toEpochMilli() }.getOrNull() })
            ?.let { Text(tradeLocalTime(it), color = textMuted, fontSize = 10.sp) }
        // The timestamp above is the model's end time, or the factual updatedAt parsed as an
        // ISO-8601 instant; a string Instant.parse rejects just leaves the timestamp out.
        Text("Позиция ещё открыта. Результат меняется до продажи.", color = textMuted, fontSize = 11.sp)
    }
}
