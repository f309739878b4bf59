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
import com.telbevio.companion.ui.settings.PairSettingTile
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

// Rounds to five decimals; tiny non-zero values are shown as "<0.00001".
fun modelingNumber(value: String): String {
    // Text that is not a number shows as a dash instead of throwing.
    val number = value.toBigDecimalOrNull() ?: return "—"
    val rounded = number.setScale(5, RoundingMode.HALF_UP)
    // A non-zero value that rounds to zero, such as "0.000004", would otherwise print as "0". The
    // sign is kept, so "-0.000004" gives "-<0.00001".
    if (rounded.signum() == 0 && number.signum() != 0) {
        return if (number.signum() < 0) "-<0.00001" else "<0.00001"
    }
    // stripTrailingZeros alone would turn 100.00000 into 1E+2, and toPlainString keeps it as
    // "100". With HALF_UP, "1.234565" becomes "1.23457" and "0.000005" becomes "0.00001".
    return rounded.stripTrailingZeros().toPlainString()
}

fun modelingTime(ms: Long): String = tradeLocalTime(ms)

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
    // Only this flag uses rememberSaveable, so the conditions dialog survives a configuration
    // change or a saved-state restore. The other dialog flags reset to closed.
    var conditions by rememberSaveable { mutableStateOf(false) }
    var details by remember { mutableStateOf(false) }
    var history by remember { mutableStateOf(false) }
    var save by remember { mutableStateOf(false) }
    var presets by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val stored by PresetStore.items.collectAsState()
    // Keyed on Unit, the load runs once each time the panel enters composition, not on every
    // recomposition. stored follows every emission of PresetStore.items.
    LaunchedEffect(Unit) { PresetStore.load(context) }
    val result = state.shownResult
    var factualDetails by remember { mutableStateOf(false) }
    var positionDetails by remember { mutableStateOf(false) }
    // Factual figures are shown when requested, outside a trial, or when there is no result yet.
    val showFact = showActual || !state.isTrial || result == null
    // With showFact set, every header figure comes from the bot's report. Otherwise they come from
    // the shown result, and the counts take only events whose side is exactly "buy" or "sell", so
    // any other side value is counted in neither.
    val displayedTotal = if (showFact) factual?.realized else result?.closed_cycle_profit
    val floating = if (showFact) factual?.floating else result?.unrealized
    val buyCount = if (showFact) factual?.buys else result?.events?.count { it.side == "buy" }
    val sellCount = if (showFact) factual?.sells else result?.events?.count { it.side == "sell" }
    // Trial-minus-reference profit, only when both runs use the same capital.
    val modelChange: BigDecimal? =
        if (!showFact && result != null && state.referenceResult != null &&
            result.capital.toBigDecimalOrNull()?.compareTo(BigDecimal(state.referenceResult.capital)) == 0
        ) result.closed_cycle_profit.toBigDecimalOrNull()?.subtract(
            BigDecimal(state.referenceResult.closed_cycle_profit),
        )
        else null
    // The reference run disagrees with the bot's own report at three decimals.
    val controlDiffers = state.referenceResult?.closed_cycle_profit?.toBigDecimalOrNull()?.let { control ->
        factual?.realized?.toBigDecimalOrNull()?.let { actual ->
            control.setScale(3, RoundingMode.HALF_UP)
                .compareTo(actual.setScale(3, RoundingMode.HALF_UP)) != 0
        } == true
    } ?: false
    val shape = RoundedCornerShape(14.dp)

    // "My presets" opens the list dialog; "Save to preset" opens the naming dialog.
    // In compact mode they sit at the end of the fields, otherwise below the capital row.
    val presetButtons: @Composable () -> Unit = {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            MiniButton(
                label = "Мои наборы",
                onClick = { presets = true },
                modifier = Modifier
                    .weight(1f)
                    .border(1.dp, NeonCyan.copy(alpha = 0.3f), RoundedCornerShape(8.dp)),
                fontSize = if (singleField) 10.sp else 11.sp,
            )
            // The shorter label fits the single-field layout, where the font also drops to 10sp.
            val saveLabel =
                if (singleField) "Сохранить" else "Сохранить в набор"
            // Saving stays disabled until the draft holds at least one entry.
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
    Column(
        modifier = Modifier.fillMaxSize().testTag("modeling-panel"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clickable {
                        // The tap opens the details that match the figures shown: the factual
                        // report or the trial result.
                        if (showFact) factualDetails = true else details = true
                    },
            ) {
                Text(
                    text = if (showFact) "Факт · закрытая прибыль"
                    else if (state.compare) "Исходные · закрытая прибыль"
                    else "Проба · закрытая прибыль",
                    color = TextSecondary,
                    fontSize = if (singleField) 8.sp else 10.sp,
                    fontFamily = Montserrat,
                )
                // Text that does not parse counts as zero here, so it is coloured green, not red.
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
            Box(
                Modifier
                    .width(1.dp)
                    .height(if (singleField) 30.dp else 40.dp)
                    .background(NeonCyan.copy(alpha = 0.22f)),
            )
            // The trade list reads result.events, so it can only be opened while a modeled result
            // is shown, not the factual figures.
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
        Text(
            text = "Открытая позиция: " + (floating?.let { modelingNumber(it) + " USDT" } ?: "нет оценки"),
            modifier = Modifier
                .testTag("model-floating-value")
                .clickable { positionDetails = true },
            color = TextSecondary,
            fontSize = 10.sp,
        )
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
                // The mismatch warning takes precedence over the model delta. Both figures are
                // rounded HALF_UP to three decimals before comparing. A reference of 1.2344 and a
                // report of 1.2341 count as equal (both 1.234), while 1.2345 against 1.2341 (1.235
                // vs 1.234) counts as a difference. If either figure is missing or not a number,
                // no warning is shown.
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
        if (state.loading) {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth().height(2.dp),
                color = NeonCyan,
            )
        }
        // weight(1f) gives this box all the height left after the header and the capital row, so
        // only the fields scroll.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(Color(0xFF0A1118), shape)
                .border(1.dp, NeonCyan.copy(alpha = 0.28f), shape),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(if (singleField) 6.dp else 10.dp)
                    .testTag("modeling-fields"),
            ) {
                state.error?.let {
                    Text(
                        text = it,
                        modifier = Modifier.padding(bottom = 8.dp),
                        color = NeonRed,
                        fontSize = 12.sp,
                        fontFamily = Montserrat,
                    )
                }
                // A calculation stage message, when present, replaces the default caption.
                Text(
                    text = state.calculationStage
                        ?: if (state.isTrial) "Расчётная оценка" else "Измените настройки для сравнения",
                    color = if (state.isTrial) NeonAmber else TextSecondary,
                    fontSize = 10.sp,
                )
                // canModel != true also catches a null history, so the warning stays until history
                // is known and allows modeling. It is hidden while settings are still loading.
                if (state.history?.canModel != true && state.original.isNotEmpty()) {
                    Text(
                        text = "Расчёт недоступен · история неполная",
                        modifier = Modifier.testTag("model-history-incomplete"),
                        color = NeonAmber,
                        fontSize = 10.sp,
                    )
                }
                // An empty original map is treated as settings not yet loaded, and the button
                // retries vm.load.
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
                        MiniButton(
                            label = "ⓘ",
                            onClick = { conditions = true },
                            modifier = Modifier.width(32.dp).testTag("model-conditions"),
                            fontSize = 17.sp,
                        )
                        Text(
                            text = if (showFact) "Факт"
                            else if (state.compare) "Модель · исходные"
                            else "Модель · проба",
                            modifier = Modifier.testTag("model-mode"),
                            color = NeonCyan,
                            fontSize = 11.sp,
                        )
                        MiniButton(
                            label = "↶",
                            onClick = vm::reset,
                            modifier = Modifier.width(36.dp).testTag("model-reset"),
                            fontSize = 22.sp,
                        )
                    }
                    // Pair-kind fields and the capital are left out here, because the capital has
                    // its own input below the scrolling area.
                    ALL_SETTING_FIELDS
                        .filter { it.kind != FieldKind.PAIR && it.key != "tab_capital" }
                        .forEach { field ->
                            // The fee limit depends on the exchange.
                            val adjusted = if (field.key == "fee_percentage") {
                                field.copy(max = if (state.exchange == "bybit") 1.0 else 0.1)
                            } else {
                                field
                            }
                            // A key missing from shown renders blank. The changed mark compares
                            // draft with original, so it does not depend on what shown holds.
                            // Fields are editable only outside compare mode.
                            PairSettingTile(
                                adjusted,
                                state.shown[field.key] ?: "",
                                state.original[field.key],
                                state.draft[field.key] != state.original[field.key],
                                !state.compare,
                                "model-field-" + field.key,
                            ) { vm.edit(field.key, it) }
                        }
                    // Preset buttons appear exactly once: inside the scrolling fields in compact
                    // mode, otherwise after the capital row.
                    if (compact) {
                        presetButtons()
                    }
                    // This 1dp tagged spacer marks the end of the scrolling content.
                    Spacer(
                        Modifier
                            .height(1.dp)
                            .fillMaxWidth()
                            .testTag("modeling-end"),
                    )
                }
            }
        }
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
                    // The hint shares the Box with the text field and shows only while capital is
                    // blank.
                    if (state.capital.isBlank()) {
                        Text(
                            text = "Укажите сумму",
                            color = TextMuted,
                            fontSize = 12.sp,
                            fontFamily = Montserrat,
                        )
                    }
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
        if (!compact) {
            presetButtons()
        }
    }
    // While factual figures are shown, the dialog gets no modeled result, so report and model
    // numbers are not mixed.
    if (positionDetails) {
        PositionDetailsDialog(
            factual,
            if (showFact) null else result,
            state.pair,
        ) { positionDetails = false }
    }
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
            MiniButton(label = "Обновить историю", onClick = vm::refreshHistory)
        }
    }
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
            // The control block appears only when a reference run exists.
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
                // This reads state.result, not the shownResult used elsewhere, so the trial line
                // follows the trial run whichever result is on screen.
                state.result?.let { trial ->
                    Text(
                        text = "Проба · закрытые циклы: " + modelingNumber(trial.closed_cycle_profit) + " USDT",
                        color = TextPrimary,
                    )
                }
                // modelChange exists only while the trial is on screen and both runs have the same
                // capital by compareTo. That comparison ignores scale, so "100" and "100.00"
                // match. A trial profit of 12.5 against a reference of 10.25 shows 2.25.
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
    // The flag is not cleared when result becomes null. The dialog just hides and reappears once a
    // result exists again, and the history dialog below behaves the same way.
    if (details && result != null) {
        ModelingDialog("Результат пробы", { details = false }) {
            ResultDetails(result)
        }
    }
    if (history && result != null) {
        ModelingDialog("Расчётные сделки", { history = false }, false) {
            LazyColumn(modifier = Modifier.fillMaxWidth().testTag("model-history")) {
                itemsIndexed(result.events) { index, event ->
                    Text(
                        text = "${index + 1}. ${event.side}",
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // Selecting a trade reports it to the caller and closes the list
                                // in the same tap.
                                onEvent(event)
                                history = false
                            }
                            .padding(vertical = 6.dp),
                        color = TextPrimary,
                        fontSize = 12.sp,
                    )
                }
                // An empty result still shows a line here instead of a blank dialog.
                if (result.events.isEmpty()) {
                    item {
                        Text(text = "Сделок нет", color = TextMuted, fontSize = 12.sp)
                    }
                }
                // The trailing space keeps the last row off the dialog edge.
                item {
                    Spacer(Modifier.height(8.dp))
                }
            }
        }
    }
    if (save) {
        SaveModelingPresetDialog(state.draft, stored, state.capital) { save = false }
    }
    if (presets) {
        ModelingDialog("Мои наборы", { presets = false }) {
            Text(
                text = "Подстановка меняет только моделирование",
                color = TextSecondary,
                fontSize = 12.sp,
            )
            // A preset storage error is shown above the list of stored presets.
            PresetStore.storageError?.let {
                Text(text = it, color = NeonAmber, fontSize = 11.sp)
            }
            if (stored.isEmpty()) {
                Text(text = "Сохранённых наборов пока нет", color = TextMuted)
            }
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
                // Choosing a preset hands it to the view model and closes the list. The dialog
                // text states that this only affects modeling.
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
