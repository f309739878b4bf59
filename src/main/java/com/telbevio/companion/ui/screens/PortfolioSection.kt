/*
 * Renders the portfolio card on the home screen from the state flow of a PortfolioViewModel,
 * collected as Compose state. Taps on the window chips go to vm.setWindow with the server key.
 * Depending on the state, the card body shows an error, a loading line, or grids of tiles followed
 * by a value chart. A reset is first confirmed in a dialog and then runs resetStatsAndRefresh in a
 * coroutine tied to this composable. GapChart scales the series between its own minimum and
 * maximum, and a gesture picks which point is scrubbed. The formatting helpers at the end are
 * internal and are also used by the session card.
 */
package com.telbevio.companion.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telbevio.companion.data.api.PortfolioPointDto
import com.telbevio.companion.ui.components.NeonCard
import com.telbevio.companion.ui.components.rememberBotRepository
import com.telbevio.companion.ui.theme.CyanOutline
import com.telbevio.companion.ui.theme.Montserrat
import com.telbevio.companion.ui.theme.NeonAmber
import com.telbevio.companion.ui.theme.NeonCyan
import com.telbevio.companion.ui.theme.NeonGreen
import com.telbevio.companion.ui.theme.NeonPanel
import com.telbevio.companion.ui.theme.NeonRed
import com.telbevio.companion.ui.theme.Orbitron
import com.telbevio.companion.ui.theme.ShareTechMono
import com.telbevio.companion.ui.theme.TextMuted
import com.telbevio.companion.ui.theme.TextPrimary
import com.telbevio.companion.ui.theme.TextSecondary
import java.util.Locale
import kotlinx.coroutines.launch

/** Окна портфеля: значение для сервера → подпись. */
private val PORTFOLIO_WINDOWS = listOf("1d" to "24Ч", "7d" to "7Д", "30d" to "30Д", "90d" to "90Д", "all" to "ВСЁ")

/** Портфель на Главной: итоги за окно, доходность, бот против покупки, график и сброс статистики. */
@Composable
fun PortfolioSection(modifier: Modifier = Modifier) {
    // The same repository feeds both the view model factory and the reset coroutine further down.
    val repo = rememberBotRepository()
    // The factory is only used when no view model exists yet for this owner, so the portfolio
    // state survives recomposition.
    val vm: PortfolioViewModel = viewModel(factory = PortfolioViewModel.Factory(repo))
    val state by vm.state.collectAsState()
    val scope = rememberCoroutineScope()
    // Plain remember, so an open confirmation dialog is lost if the composition is recreated.
    var askReset by remember { mutableStateOf(false) }
    // Runs once each time the section enters composition; the spinner is requested only until the
    // first load has finished, so later visits refresh quietly.
    LaunchedEffect(Unit) { vm.refresh(showSpinner = !vm.state.value.firstLoadDone) }

    NeonCard(modifier) {
        Text("ПОРТФЕЛЬ", color = NeonCyan, style = TextStyle(fontSize = 13.sp, fontFamily = Orbitron, letterSpacing = 2.sp))
        Spacer(Modifier.height(8.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Highlighting compares the server key with state.window; the label is only for
            // display.
            PORTFOLIO_WINDOWS.forEach { (w, label) ->
                val on = w == state.window
                Text(label, color = if (on) NeonCyan else TextMuted,
                    modifier = Modifier.weight(1f).clip(RoundedCornerShape(50))
                        .border(1.dp, if (on) NeonCyan else CyanOutline, RoundedCornerShape(50))
                        .clickable { vm.setWindow(w) }.padding(vertical = 6.dp),
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                    style = TextStyle(fontSize = 10.sp, fontFamily = Orbitron))
            }
        }
        Spacer(Modifier.height(10.dp))
        val p = state.data
        // Branch order matters: an error is shown only while there is no data at all, so an error
        // arriving after a successful load leaves the old numbers on screen.
        when {
            p == null && state.error != null ->
                Text(state.error!!, color = NeonRed, style = TextStyle(fontSize = 12.sp, fontFamily = Montserrat))
            p == null -> Text("Загружаю портфель…", color = TextMuted, style = TextStyle(fontSize = 12.sp, fontFamily = Montserrat))
            else -> {
                val s = p.summary
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Null amounts become "—" through usdtText, and the colour defaults to
                    // TextPrimary.
                    PortfolioTile("ВСЕГО", usdtText(s.total_balance_usdt), Modifier.weight(1f), TextPrimary,
                        "свободно ${usdtText(s.free_usdt)}")
                    // Profit is coloured by its sign, while the hint shows the realized part
                    // unchanged.
                    PortfolioTile("ПРИБЫЛЬ", usdtText(s.total_pnl_usdt), Modifier.weight(1f), tileColor(s.total_pnl_usdt),
                        "сделки ${usdtText(s.realized_pnl_usdt)}")
                }
                Spacer(Modifier.height(8.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    PortfolioTile("СУТКИ", pctText(s.yield_day_pct), Modifier.weight(1f), tileColor(s.yield_day_pct),
                        usdtText(s.yield_day_usdt))
                    PortfolioTile("МЕСЯЦ", pctText(s.yield_month_pct), Modifier.weight(1f), tileColor(s.yield_month_pct),
                        usdtText(s.yield_month_usdt))
                    PortfolioTile("ГОД", pctText(s.yield_year_pct), Modifier.weight(1f), tileColor(s.yield_year_pct),
                        usdtText(s.yield_year_usdt))
                }
                // Compared with == false so that a missing (null) flag shows no warning; only an
                // explicit false does.
                if (s.yield_reliable == false) {
                    Text("Доходность станет точнее после первых суток работы", color = NeonAmber,
                        modifier = Modifier.padding(top = 6.dp), style = TextStyle(fontSize = 10.sp, fontFamily = Montserrat))
                }
                Spacer(Modifier.height(8.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    PortfolioTile("БОТ", pctText(s.bot_pct), Modifier.weight(1f), tileColor(s.bot_pct), usdtText(s.bot_pnl_usdt))
                    PortfolioTile("ПРОСТО КУПИТЬ", pctText(s.hold_pct), Modifier.weight(1f), tileColor(s.hold_pct),
                        usdtText(s.hold_pnl_usdt))
                }
                // No line is drawn when advantage_usdt is null. A negative value flips the phrase
                // and shows its absolute value, so -3.5 becomes "Покупка обогнала бота на 3.50
                // USDT" in red. Exactly 0 uses the bot phrase in the neutral colour.
                s.advantage_usdt?.let {
                    Text((if (it >= 0) "Бот обогнал покупку на " else "Покупка обогнала бота на ") +
                        usdtText(kotlin.math.abs(it)), color = tileColor(it),
                        modifier = Modifier.padding(top = 6.dp), style = TextStyle(fontSize = 11.sp, fontFamily = Montserrat))
                }
                Spacer(Modifier.height(10.dp))
                GapChart(p.series)
                Spacer(Modifier.height(10.dp))
                // This only opens the confirmation dialog; nothing is reset until "Сбросить" is
                // tapped.
                Text("СБРОСИТЬ СТАТИСТИКУ", color = TextMuted,
                    modifier = Modifier.clickable { askReset = true }.padding(vertical = 6.dp),
                    style = TextStyle(fontSize = 10.sp, fontFamily = Orbitron, letterSpacing = 1.sp))
            }
        }
    }

    // The confirm button closes the dialog before launching the reset. The coroutine belongs to
    // this composable's scope and is cancelled if the section leaves composition.
    if (askReset) {
        AlertDialog(
            onDismissRequest = { askReset = false },
            title = { Text("Сбросить статистику?", style = TextStyle(fontSize = 16.sp, fontFamily = Orbitron)) },
            text = { Text("Прибыль и доходность начнут считаться заново с этой минуты. Пары и деньги не трогаются.",
                style = TextStyle(fontSize = 13.sp, fontFamily = Montserrat)) },
            confirmButton = {
                TextButton(onClick = {
                    askReset = false
                    scope.launch { resetStatsAndRefresh(repo, vm) }
                }) { Text("Сбросить") }
            },
            dismissButton = { TextButton(onClick = { askReset = false }) { Text("Отмена") } },
            containerColor = NeonPanel, titleContentColor = TextPrimary, textContentColor = TextSecondary,
        )
    }
}

/** Плитка портфеля: подпись, значение цветом [color] и подсказка под ним. */
@Composable
private fun PortfolioTile(label: String, value: String, modifier: Modifier = Modifier, color: Color = TextPrimary, hint: String = "") {
    Column(modifier.clip(RoundedCornerShape(10.dp)).background(NeonPanel).border(1.dp, CyanOutline, RoundedCornerShape(10.dp))
        .padding(8.dp)) {
        Text(label, color = TextMuted, style = TextStyle(fontSize = 8.sp, fontFamily = Orbitron, letterSpacing = 1.sp))
        Text(value, color = color, style = TextStyle(fontSize = 13.sp, fontFamily = ShareTechMono))
        // The hint line is skipped only for an empty string.
        if (hint.isNotEmpty()) Text(hint, color = TextSecondary, style = TextStyle(fontSize = 9.sp, fontFamily = Montserrat))
    }
}

/** График стоимости портфеля за окно; палец на графике показывает значение в точке. */
@Composable
private fun GapChart(series: List<PortfolioPointDto>) {
    val n = series.size
    // -1 means no scrubbing. The state is keyed on series, so a new series from a window change or
    // a refresh resets it instead of keeping an old index.
    var scrub by remember(series) { mutableIntStateOf(-1) }
    // getOrNull(-1) is null, so the header falls back to the last point; for an empty series both
    // are null and the text shows "Нет данных за окно".
    val shown = series.getOrNull(scrub) ?: series.lastOrNull()
    Text(if (shown == null) "Нет данных за окно" else usdtText(shown.value),
        color = if (scrub >= 0) NeonAmber else TextSecondary, style = TextStyle(fontSize = 11.sp, fontFamily = ShareTechMono))
    // With fewer than two points no line can be drawn, so only the header text stays.
    if (n < 2) return
    val values = series.map { it.value }
    // Both min() and max() are safe here because the early return guarantees at least two values.
    val lo = values.min()
    val hi = values.max()
    Canvas(
        Modifier.fillMaxWidth().height(90.dp)
            .pointerInput(n) { awaitEachGesture { gapChartGesture(n) { scrub = it } } },
    ) {
        fun pt(i: Int): Offset {
            // Each value is normalised to 0..1 between lo and hi, and a flat series (hi == lo)
            // sits at mid-height. For lo 100, hi 200 and value 150, y is 0.5; it is flipped
            // because canvas y grows downward.
            val y = if (hi > lo) ((values[i] - lo) / (hi - lo)).toFloat() else 0.5f
            // Points are spread evenly across the width: with n = 5, point 2 sits at width·2/4,
            // the middle.
            return Offset(size.width * i / (n - 1), size.height * (1f - y))
        }
        // n points give n-1 segments, each joining a point to the one before it.
        for (i in 1 until n) drawLine(NeonCyan, pt(i - 1), pt(i), strokeWidth = 2.dp.toPx())
        // The range check skips the marker while scrub is -1 and guards against any index outside
        // the series.
        if (scrub in 0 until n) {
            val x = pt(scrub).x
            drawLine(NeonAmber, Offset(x, 0f), Offset(x, size.height), strokeWidth = 1.dp.toPx())
            drawCircle(NeonAmber, 4.dp.toPx(), pt(scrub))
        }
    }
}

/**
 * Both null and exactly zero get the neutral colour; only the sign picks green or red.
 */
private fun tileColor(v: Double?): Color = when {
    v == null || v == 0.0 -> TextPrimary
    v > 0 -> NeonGreen
    else -> NeonRed
}

/** Цена: чем меньше число, тем больше знаков после точки. */
internal fun priceText(v: Double?): String {
    if (v == null) return "—"
    val a = kotlin.math.abs(v)
    // Decimals are chosen from the absolute value, so negatives format the same way: 123.456 gives
    // "123.46", 1.23456 gives "1.2346", and 0.000123456 gives "0.000123".
    val digits = when { a >= 100 -> 2; a >= 1 -> 4; else -> 6 }
    // Locale.US keeps a dot as the decimal separator whatever the phone's locale.
    return String.format(Locale.US, "%.${digits}f", v)
}

/**
 * Always two decimals with the unit appended, for example 12.3 gives "12.30 USDT" and -5 gives
 * "-5.00 USDT".
 */
internal fun usdtText(v: Double?): String = if (v == null) "—" else String.format(Locale.US, "%.2f USDT", v)

/**
 * %+ always prints a sign and %% is a literal percent sign: 1.5 gives "+1.50%", 0 gives "+0.00%",
 * and -2 gives "-2.00%".
 */
internal fun pctText(v: Double?): String = if (v == null) "—" else String.format(Locale.US, "%+.2f%%", v)
