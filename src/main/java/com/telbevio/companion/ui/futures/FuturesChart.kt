/*
 * Renders a futures price chart in Compose: a timeframe picker, a menu of overlay lines, a
 * zoomable and scrollable candlestick canvas, and small indicator panels beneath it.
 * FuturesChartSection chooses the candles to show. When the chosen interval equals the strategy
 * interval it uses the detail's own candles; otherwise it uses the separately loaded chart
 * response. It passes them, with the visibility toggles, to FuturesChart. FuturesChart keeps
 * window size, scroll offset and selected candle as state, slices the visible rows, builds a price
 * scale and hands everything to drawFuturesChart, which paints through the shared geometry and the
 * priceY mapping.
 */
package com.telbevio.companion.ui.futures

import com.telbevio.companion.data.api.FuturesCandle
import com.telbevio.companion.data.api.FuturesCard
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.telbevio.companion.ui.theme.neonCyan
import com.telbevio.companion.ui.theme.neonPanel
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import com.telbevio.companion.data.api.FuturesChartResponse
import com.telbevio.companion.data.api.FuturesDetail
import com.telbevio.companion.data.api.FuturesEvent
import com.telbevio.companion.data.api.FuturesLevels
import com.telbevio.companion.data.api.FuturesPosition
import com.telbevio.companion.ui.theme.CyanOutlineSoft
import com.telbevio.companion.ui.theme.NeonAmber
import com.telbevio.companion.ui.theme.NeonBg
import com.telbevio.companion.ui.theme.NeonCyan
import com.telbevio.companion.ui.theme.NeonPanel
import com.telbevio.companion.ui.theme.TextSecondary
import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import com.telbevio.companion.data.api.futuresExitPrice
import com.telbevio.companion.ui.theme.cyanOutlineSoft
import com.telbevio.companion.ui.theme.neonBg
import com.telbevio.companion.ui.theme.textPrimary
import com.telbevio.companion.ui.theme.textSecondary
import kotlin.math.roundToInt
import androidx.compose.material3.Checkbox
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import com.telbevio.companion.ui.theme.cyanOutline
import com.telbevio.companion.ui.theme.neonAmber
import com.telbevio.companion.ui.theme.neonGreen
import com.telbevio.companion.ui.theme.neonPink
import com.telbevio.companion.ui.theme.neonRed

/**
 * The Russian locale formats with a comma as the decimal separator; futuresPrice splits on that
 * comma, so its trimming depends on this locale.
 */
private val priceLocale = Locale.forLanguageTag("ru-RU")

/**
 * Candle intervals in minutes offered by the timeframe menu, from one minute up to one day.
 */
val futuresIntervals = listOf(1, 5, 15, 60, 240, 1440)

/**
 * Fallback interval per symbol when a card gives no chart interval; any other symbol, including
 * null, gets 240 minutes.
 */
fun nativeFuturesInterval(symbol: String?): Int = when (symbol) {
    "AVAXUSDT" -> 1
    "SOLUSDT" -> 60
    else -> 240
}

/**
 * The card's own chart_interval_minutes wins. Otherwise a 15-minute timeframe with 60-minute
 * context selects 60, and everything else, including a null card, falls through to the per-symbol
 * default.
 */
fun strategyChartInterval(card: FuturesCard?): Int = card?.chart_interval_minutes
    ?: if (card?.explanation?.timeframe_minutes == 15 && card.explanation.context_minutes == 60) {
        60
    } else {
        nativeFuturesInterval(card?.symbol)
    }

/**
 * Only 60, 240 and 1440 get their own labels; any other count prints the minutes with a suffix,
 * e.g. 15 gives "15м".
 */
fun intervalLabel(minutes: Int): String = when (minutes) {
    60 -> "1ч"
    240 -> "4ч"
    1440 -> "1д"
    else -> "${minutes}м"
}

fun futuresPrice(value: Double): String {
    // Digits shrink as magnitude grows: values of at least 1000 get 2 decimals, at least 1 get 3,
    // and smaller values get 6, so cheap prices keep their significant digits.
    val decimals = when {
        abs(value) >= 1000.0 -> 2
        abs(value) >= 1.0 -> 3
        else -> 6
    }
    val formatted = String.format(priceLocale, "%.${decimals}f", value)
    // Splitting on the comma works because the format always has a fractional part. Trailing zeros
    // are then dropped, but at least two fraction digits are kept. Example: 0.5 formats as
    // 0,500000, trims to 0,5 and pads back to 0,50; 12.3456 gives 12,346 unchanged.
    val whole = formatted.substringBefore(',')
    val cents = formatted.substringAfter(',')
        .trimEnd('0')
        .padEnd(2, '0')
    return "$whole,$cents"
}

/**
 * Time is epoch milliseconds rendered in UTC whatever the device zone; a new formatter is built on
 * every call.
 */
fun chartTime(time: Long, pattern: String = "dd.MM HH:mm"): String = SimpleDateFormat(pattern, Locale.US)
    .apply { timeZone = TimeZone.getTimeZone("UTC") }
    .format(Date(time))

fun futuresPriceScale(values: List<Double>): FuturesPriceScale {
    // Non-finite values are dropped; with nothing left, the scale falls back to 0..1.
    val finiteValues = values.filter { it.isFinite() }
    val rawMin = finiteValues.minOrNull() ?: 0.0
    val rawMax = finiteValues.maxOrNull() ?: 1.0
    // The range is floored at 0.2% of the top value and at 1e-5, so flat data still yields a
    // non-zero span and a finite logarithm below.
    val range = maxOf(rawMax - rawMin, abs(rawMax) * 0.002, 0.00001)
    // The padded span (1.16 × range) is cut into about four divisions. The step is the division
    // rounded up to 1, 2, 2.5, 5 or 10 times a power of ten. Example: prices 100 to 110 give
    // division 2.9, normalized 2.9, step 5.
    val division = range * 1.16 / 4
    val exponent = floor(log10(division))
    val base = 10.0.pow(exponent)
    val normalized = division / base
    val multiplier = when {
        normalized <= 1.0 -> 1.0
        normalized <= 2.0 -> 2.0
        normalized <= 2.5 -> 2.5
        normalized <= 5.0 -> 5.0
        else -> 10.0
    }
    val step = multiplier * base
    val center = rawMin + (rawMax - rawMin) / 2
    // Bounds are centred on the data and extend 0.58 × range each way, giving 8% headroom per
    // side; for the example that is 99.2 to 110.8.
    val min = center - range * 0.58
    val max = center + range * 0.58
    // Ticks are the multiples of step inside the bounds; in the example start 20 and end 22 give
    // ticks at 100, 105 and 110.
    val start = ceil(min / step).toLong()
    val end = floor(max / step).toLong()
    val lines = (start..end).map { it * step }
    return FuturesPriceScale(min, max, step, lines)
}

fun scalePrice(value: Double, step: Double): String {
    // A 2.5-based step needs one extra decimal place to stay exact
    val decimals = if (abs(step / 10.0.pow(floor(log10(step))) - 2.5) < 0.00000001) 1 else 0
    // Decimal places follow the step's power of ten, coerced into 0..8: step 5 prints whole
    // numbers, 0.5 one place, 0.25 two places.
    val decimalPlaces = (-floor(log10(step))).toInt() + decimals
    // Values within a ten-thousandth of a step of zero print as exactly zero, so floating residue
    // from tick multiplication does not show as a signed zero.
    return String.format(priceLocale, "%.${decimalPlaces.coerceIn(0, 8)}f", if (abs(value) < step * 0.0001) 0.0 else value)
}

fun chartEventIndex(rows: List<FuturesCandle>, time: Long, interval: Int): Int? {
    // Relies on rows sorted by ascending time: finds the last candle opened at or before the
    // event.
    val index = rows.indexOfLast { it.time <= time }
    // The event only counts if it falls before that candle's close (open plus interval); otherwise
    // the result is null. The && keeps rows from being indexed with -1. Example: a last 15-minute
    // candle opened at 10:00 accepts 10:14 but not 10:16.
    return index.takeIf { it >= 0 && time < rows[index].time + interval * 60_000L }
}

internal fun futuresChartGeometry(width: Float, axis: Float, density: Float, count: Int): FuturesChartGeometry {
    // The candle area starts 6dp from the left; the axis edge is width minus axis width, but never
    // left of left + 1px.
    val left = 6f * density
    val axisEdge = max(left + 1f, width - axis)
    // dataRight leaves an empty band before the axis of 80dp or 12% of the plot width, whichever
    // is smaller. The stride spreads count candles over the rest, and a zero count is treated as
    // one. Example: width 1000px, axis 150px and density 2 give left 12, axis edge 850, gap
    // 100.56, dataRight 749.44, and a stride near 15.36px for 48 candles.
    val right = axisEdge - min(80f * density, (axisEdge - left) * 0.12f)
    return FuturesChartGeometry(
        left = left,
        right = axisEdge,
        dataRight = right,
        stride = (right - left) / max(1, count)
    )
}

// Timeframe selector of the futures chart: a text button that opens a dropdown menu
// listing the candle intervals, with the current one marked as selected.
@Composable
fun FuturesTimeframes(selected: Int, onSelect: (Int) -> Unit) {
    // The menu's open flag is plain remembered state, not saved like the section's saveable
    // choices.
    var open by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        TextButton(
            onClick = { open = true },
            modifier = Modifier.testTag("chart_interval"),
            contentPadding = PaddingValues(horizontal = 2.dp),
        ) { Text("Свечи ${intervalLabel(selected)} ▾", color = neonCyan) }
        DropdownMenu(
            expanded = open, onDismissRequest = { open = false },
            containerColor = neonPanel,
        ) {
            // Picking an item closes the menu before reporting the minutes to onSelect.
            futuresIntervals.forEach { m ->
                DropdownMenuItem(
                    text = { Text(intervalLabel(m)) },
                    onClick = { open = false; onSelect(m) },
                    modifier = Modifier.testTag("chart_tf_$m").semantics {
                        // Each option is announced as a radio button, with its label and whether
                        // it is the current interval.
                        contentDescription = "Свечи ${intervalLabel(m)}"
                        role = Role.RadioButton
                        this.selected = (m == selected)
                    },
                    // marks the currently selected interval
                    trailingIcon = { if (m == selected) Text("✓", color = neonCyan) },
                )
            }
        }
    }
}

/**
 * Chooses and lays out the chart for one card: a title, the timeframe and line menus, then either
 * a status message or FuturesChart, then any note or stale warning from a loaded archive. The
 * interval, visible indicators and level toggles are saved but reset whenever card.id changes; the
 * lines menu flag is not saved.
 */
@Composable
fun FuturesChartSection(
    detail: FuturesDetail,
    selectedInterval: Int?,
    onIntervalChange: (Int) -> Unit,
    chart: FuturesChartResponse?,
    chartLoading: Boolean,
    chartError: String?,
) {
    val card = detail.card
    val strategyInterval = strategyChartInterval(card)
    var localInterval by rememberSaveable(card.id) { mutableIntStateOf(strategyInterval) }
    var visible by rememberSaveable(card.id) { mutableStateOf(emptyList<String>()) }
    var showLevels by rememberSaveable(card.id) { mutableStateOf(true) }
    var fitLevels by rememberSaveable(card.id) { mutableStateOf(false) }
    var showMenu by remember { mutableStateOf(false) }
    val indicatorOptions = listOf("EMA", "VWAP", "RSI", "ATR", "RVOL")
    // A non-null selectedInterval from the caller overrides the locally saved choice; a selection
    // updates both.
    val effectiveInterval = selectedInterval ?: localInterval
    val usingStrategyChart = effectiveInterval == strategyInterval
    // The loaded archive only applies to the chosen interval when it differs from the strategy's own one.
    val activeChart = chart?.takeIf { it.interval_minutes == effectiveInterval && !usingStrategyChart }
    // On the strategy interval the detail's own candles are used. Otherwise candles come only from
    // a chart response of the matching interval, or stay empty.
    val candles = if (usingStrategyChart) detail.candles else activeChart?.candles.orEmpty()

    Column(
        modifier = Modifier.fillMaxWidth().testTag("futures_chart_area"),
    ) {
        Text("Цена ${card.symbol.removeSuffix("USDT")} · USDT", color = NeonCyan, style = MaterialTheme.typography.titleMedium)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            FuturesTimeframes(
                selected = effectiveInterval,
                onSelect = { value ->
                    localInterval = value
                    onIntervalChange(value)
                },
            )
            Box(contentAlignment = Alignment.TopStart) {
                TextButton(
                    onClick = { showMenu = true },
                    modifier = Modifier.testTag("chart_lines"),
                    contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp),
                ) { Text("Линии ▾", color = NeonCyan) }
                DropdownMenu(
                    expanded = showMenu,
                    onDismissRequest = { showMenu = false },
                    containerColor = NeonPanel,
                ) {
                    // The level toggles appear only when the card has a position or explanation
                    // levels; the fit option appears only while levels are shown.
                    if (card.position != null || card.explanation?.levels != null) {
                        ChartLineChoice(
                            label = "Уровни стратегии",
                            checked = showLevels,
                            tag = "chart_levels",
                        ) {
                            showLevels = !showLevels
                            showMenu = false
                        }
                        if (showLevels) {
                            ChartLineChoice(
                                label = "Уместить все уровни",
                                checked = fitLevels,
                                tag = "chart_fit_levels",
                            ) {
                                fitLevels = !fitLevels
                                showMenu = false
                            }
                        }
                    }
                    // Each indicator row toggles membership in visible and closes the menu; the
                    // list keeps the order in which lines were switched on.
                    indicatorOptions.forEach { line ->
                        val checked = line in visible
                        ChartLineChoice(
                            label = line,
                            checked = checked,
                            tag = "indicator_$line",
                        ) {
                            visible = if (line in visible) visible - line else visible + line
                            showMenu = false
                        }
                    }
                }
            }
        }
        // Keying on the interval drops FuturesChart's zoom, scroll and selection whenever the
        // interval changes.
        key(effectiveInterval) {
            // The message box replaces the chart while an alternate interval is loading or has
            // failed, or when there are no candles. The text prefers the error, then the loading
            // note, then the empty notice. A non-strategy interval that has no response and is not
            // loading shows the empty notice.
            if ((!usingStrategyChart && (chartLoading || chartError != null)) || candles.isEmpty()) {
                val shape = RoundedCornerShape(10.dp)
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(226.dp)
                        .background(NeonBg, shape)
                        .border(1.dp, CyanOutlineSoft, shape)
                        .testTag("chart_message"),
                    contentAlignment = Alignment.Center,
                ) {
                    val message = when {
                        !usingStrategyChart && chartError != null -> chartError
                        !usingStrategyChart && chartLoading -> "Загружаем ${intervalLabel(effectiveInterval)}…"
                        else -> "Пока нет закрытых свечей ${intervalLabel(effectiveInterval)}"
                    }
                    Text(message, modifier = Modifier.padding(12.dp), color = TextSecondary, fontSize = 14.sp)
                }
            } else {
                // Position and levels are passed only while levels are shown, and fitting needs
                // both toggles on.
                FuturesChart(
                    candles = candles,
                    visible = visible,
                    position = card.position.takeIf { showLevels },
                    events = detail.trades,
                    intervalMinutes = effectiveInterval,
                    levels = card.explanation?.levels.takeIf { showLevels },
                    fitLevels = fitLevels && showLevels,
                )
            }
        }
        // The note and the stale notice come only from the alternate-interval response, never from
        // the strategy candles.
        activeChart?.note?.takeIf(String::isNotBlank)?.let { note ->
            Text(note, color = TextSecondary, fontSize = 13.sp)
        }
        if (activeChart?.stale == true) {
            Text("Показаны последние сохранённые свечи этого периода.", color = NeonAmber, fontSize = 13.sp)
        }
    }
}

/**
 * Draws a window of candles. windowSize is the number of candles shown (default 48, effectively
 * never below 12). startOffset counts candles scrolled back from the newest. selectedTime pins a
 * candle by its open time.
 */
@Composable
fun FuturesChart(
    candles: List<FuturesCandle>,
    visible: List<String>,
    position: FuturesPosition?,
    events: List<FuturesEvent> = emptyList(),
    intervalMinutes: Int = 1,
    levels: FuturesLevels? = null,
    fitLevels: Boolean = false,
) {
    var windowSize by rememberSaveable { mutableFloatStateOf(48f) }
    var startOffset by rememberSaveable { mutableFloatStateOf(0f) }
    /** Метка времени выбранной свечи. */
    var selectedTime by remember { mutableStateOf<Long?>(null) }
    // Example: 30 candles with windowSize 48 shows all 30; an empty list returns before anything
    // is drawn.
    val count = candles.size.coerceAtMost(windowSize.roundToInt().coerceAtLeast(12))
    if (count == 0) return
    val currentOffset = startOffset.roundToInt()
    // end is clamped to [count, size] so the slice always holds count rows. Example: 100 candles,
    // 48 shown and offset 70 give end 48 and rows 0..47.
    val end = (candles.size - currentOffset).coerceIn(count, candles.size)
    val rows = candles.subList(end - count, end)
    // Selection is matched by time, so a selected candle scrolled out of the window becomes null
    // and focus falls back to the newest visible candle.
    val selected = rows.firstOrNull { it.time == selectedTime }
    val focus = selected ?: rows.last()
    // The scale covers highs and lows, plus EMA and VWAP values only while those overlays are on.
    val scale = futuresPriceScale(
        rows.flatMap { candle ->
            listOfNotNull(
                candle.low,
                candle.high,
                candle.ema_fast.takeIf { visible.contains("EMA") },
                candle.ema_slow.takeIf { visible.contains("EMA") },
                candle.vwap.takeIf { visible.contains("VWAP") },
            )
        } + if (fitLevels && startOffset < 0.5f) {
            // Level and position prices stretch the scale only when fitting is on and the view is
            // at the newest candles, the same condition under which drawFuturesChart draws
            // strategy levels.
            listOfNotNull(levels?.upper, levels?.lower, position?.entry, position?.stop,
                position?.let(::futuresExitPrice))
        } else emptyList()
    )
    val density = LocalDensity.current
    // One Paint per density is shared by every canvas below and by the text measuring; each draw
    // sets its own colour and alignment before drawing text.
    val paint = remember(density) {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = with(density) { 11.sp.toPx() }
            typeface = Typeface.MONOSPACE
        }
    }
    // The axis width fits the widest tick label or the last close label, plus 12dp, and is never
    // narrower than 56dp.
    val labelWidth = scale.ticks.maxOf { paint.measureText(scalePrice(it, scale.step)) }
        .coerceAtLeast(paint.measureText(futuresPrice(rows.last().close)))
    val axisWidth = with(density) { (labelWidth + 12.dp.toPx()).toDp() }
        .coerceAtLeast(56.dp)

    Column(Modifier.fillMaxWidth().testTag("futures_chart")) {
        // The OHLC summary appears only while a candle is selected, so focus is then that candle.
        if (selected != null) {
            Text(
                "Открытие ${futuresPrice(focus.open)}  ·  Максимум ${futuresPrice(focus.high)}\n"
                    + "Минимум ${futuresPrice(focus.low)}  ·  Закрытие ${futuresPrice(focus.close)}",
                color = textPrimary,
                style = FuturesFigures,
                fontSize = 13.sp,
                modifier = Modifier.padding(bottom = 6.dp).testTag("chart_ohlc"),
            )
        }
        val chartShape = RoundedCornerShape(10.dp)
        Canvas(
            Modifier
                .fillMaxWidth()
                .height(226.dp)
                .clip(chartShape)
                .background(neonBg)
                .border(1.dp, cyanOutlineSoft, chartShape)
                .testTag("chart_price_canvas")
                .semantics(mergeDescendants = false) {
                    contentDescription = "Свечной график ${intervalLabel(intervalMinutes)}. " +
                        "Справа цены в USDT, снизу время UTC. ${rows.size} свечей"
                }
                .pointerInput(candles.size, axisWidth) {
                    // A pinch divides windowSize by zoom, so spreading the fingers shows fewer
                    // candles; the result is clamped to 12 through the candle count (at least 12).
                    detectTransformGestures(panZoomLock = false) { _, pan, zoom, _ ->
                        windowSize = (windowSize / zoom).coerceIn(12f, candles.size.coerceAtLeast(12).toFloat())
                        // The stride is recomputed for the new window so the pan distance in
                        // pixels converts into candle units.
                        val candleStride = futuresChartGeometry(size.width.toFloat(),
                            axisWidth.toPx(), density.density,
                            candles.size.coerceAtMost(windowSize.roundToInt()
                                .coerceAtLeast(12)))
                            .stride
                        // Dragging right raises the offset into older candles; it stays between 0
                        // and the number of candles outside the window.
                        startOffset = (startOffset + pan.x / candleStride)
                            .coerceIn(0f, (candles.size - windowSize).coerceAtLeast(0f))
                        // Any pan or zoom clears the selection.
                        selectedTime = null
                    }
                }
                .pointerInput(rows, axisWidth) {
                    // The tap handler is keyed on rows, so taps are mapped against the current
                    // window.
                    detectTapGestures { point ->
                        val geometry = futuresChartGeometry(
                            size.width.toFloat(),
                            axisWidth.toPx(),
                            density.density,
                            rows.size,
                        )
                        val tapped = geometry.candleIndex(point.x, rows.size)?.let(rows::get)
                        // Tapping the selected candle again deselects it; a tap the geometry maps
                        // to no candle leaves the selection unchanged.
                        if (tapped != null) selectedTime = if (selectedTime == tapped.time) null else tapped.time
                    }
                },
        ) {
            // startOffset is passed on so that strategy levels are drawn only when viewing the
            // newest candles.
            drawFuturesChart(axisWidth, density, rows, paint, scale, intervalMinutes, visible, levels, position, events, selected, startOffset)
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The footer shows the focus candle's close time, its open plus the interval. Example:
            // a 240-minute candle opened at 08:00 UTC closes at 12:00.
            Text(
                "Закрытие свечи · ${chartTime(focus.time + intervalMinutes * 60_000L)} UTC",
                color = textSecondary,
                fontSize = 12.sp,
                modifier = Modifier.weight(1f).padding(vertical = 5.dp),
            )
            // Reset appears once the chart is scrolled back by more than half a candle, zoomed
            // away from 48, or has a selection; it restores all three.
            if (startOffset > 0.5f || abs(windowSize - 48f) > 0.01f
                || selectedTime != null) {
                TextButton(onClick = { startOffset = 0f; windowSize = 48f; selectedTime = null },
                    modifier = Modifier.testTag("chart_reset")) { Text("Последние 48") }
            }
        }
        val indicators = listOf("RSI", "ATR", "RVOL").filter { visible.contains(it) }
        // Indicator panels always follow the order RSI, ATR, RVOL, whatever order they were
        // toggled in; each heading shows the last value in the window.
        indicators.forEach { name ->
            val values = rows.map { if (name == "RSI") it.rsi else if (name == "ATR") it.atr else it.rvol }
            Text(
                "$name  ${values.lastOrNull()?.let(::futuresPrice) ?: "—"}",
                color = textSecondary,
                fontSize = 10.sp,
                style = FuturesFigures,
                modifier = Modifier.padding(top = 8.dp),
            )
            Canvas(
                Modifier.fillMaxWidth().height(48.dp)
                    .background(neonBg, RoundedCornerShape(5.dp))
            ) {
                // Built from the same axis width and row count as the main chart, so panel points
                // line up under the candles.
                val geometry = futuresChartGeometry(
                    size.width,
                    axisWidth.toPx(),
                    density.density,
                    values.size,
                )
                val right = geometry.right
                // RSI is fixed to 0..100. Other series span from min(0, smallest value) to the
                // largest value (at least 0.001), or to 1 when every value is null, so the divisor
                // below is always positive. Example: ATR values 2..5 map 5 to the top inset and 0
                // to the bottom.
                val minValue = if (name == "RSI") 0.0 else min(0.0, values.filterNotNull().minOrNull() ?: 0.0)
                val maxValue = if (name == "RSI") 100.0 else values.filterNotNull().maxOrNull()
                    ?.coerceAtLeast(0.001) ?: 1.0
                val path = Path()
                var started = false
                // A null value ends the current segment, leaving a gap in the line.
                values.forEachIndexed { index, value ->
                    if (value == null) started = false else {
                        val x = geometry.x(index)
                        // 4dp insets at top and bottom keep the extremes off the panel edges.
                        val y = 4.dp.toPx() + ((maxValue - value) / (maxValue - minValue)).toFloat() *
                            (size.height - 8.dp.toPx())
                        if (!started) { path.moveTo(x, y); started = true } else path.lineTo(x, y)
                    }
                }
                drawPath(path, neonCyan.copy(alpha = .8f), style = Stroke(width = 1.dp.toPx()))
                paint.color = textSecondary.toArgb()
                paint.textAlign = Paint.Align.LEFT
                // Range labels sit right of the axis edge: the maximum near the top and the
                // minimum near the bottom.
                drawContext.canvas.nativeCanvas.drawText((if (name == "RSI") "100" else futuresPrice(maxValue)), right + 5.dp.toPx(), paint.textSize + 3.dp.toPx(), paint)
                drawContext.canvas.nativeCanvas.drawText((if (name == "RSI") "0" else futuresPrice(minValue)), right + 5.dp.toPx(), size.height - 4.dp.toPx(), paint)
            }
        }
    }
}

/**
 * A menu row with a checkbox that mirrors checked. The checkbox has no handler of its own, so
 * toggling goes only through the row's onClick.
 */
@Composable
private fun ChartLineChoice(label: String, checked: Boolean, tag: String, onClick: () -> Unit) {
    // Expose the menu row to accessibility services as a checkbox with its current state.
    val rowModifier = Modifier.testTag(tag).semantics {
        role = Role.Checkbox
        toggleableState = if (checked) ToggleableState.On else ToggleableState.Off
    }
    DropdownMenuItem(
        text = { Text(label) },
        onClick = onClick,
        trailingIcon = { Checkbox(checked = checked, onCheckedChange = null) },
        modifier = rowModifier
    )
}

/*
 * Paints the price grid, time labels, candles, indicator curves, plan levels, open position
 * and event markers, and the last price tag onto the chart canvas.
 */
private fun DrawScope.drawFuturesChart(
    axisWidth: Dp,
    density: Density,
    rows: List<FuturesCandle>,
    paint: Paint,
    scale: FuturesPriceScale,
    intervalMinutes: Int,
    indicators: List<String>,
    currentLevels: FuturesLevels?,
    position: FuturesPosition?,
    events: List<FuturesEvent>,
    selected: FuturesCandle?,
    chartOffset: Float
) {
    // The plot spans y0, 12dp from the top, to y1, 29dp above the bottom; the bottom strip holds
    // the time labels.
    val g = futuresChartGeometry(size.width, axisWidth.toPx(), density.density, rows.size)
    val x0 = g.left
    val x1 = g.right
    val y0 = 12.dp.toPx()
    val y1 = size.height - 29.dp.toPx()
    val step = g.stride
    // lastY is the last close kept 8dp inside the plot, so its 16dp price tag never leaves it.
    val lastY = priceY(y0, scale, y1, rows.last().close).coerceIn(y0 + 8.dp.toPx(), y1 - 8.dp.toPx())
    paint.color = textSecondary.toArgb(); paint.textAlign = Paint.Align.LEFT
    scale.ticks.forEach {
        val y = priceY(y0, scale, y1, it)
        drawLine(cyanOutlineSoft, Offset(x0, y), Offset(x1, y), 1f)
        // Grid labels too close to the last-price tag are skipped so the two never overlap.
        if (abs(y - lastY) > 9.dp.toPx() + paint.textSize / 2) drawContext.canvas.nativeCanvas.drawText(scalePrice(it, scale.step), x1 + 5.dp.toPx(), y + paint.textSize * 0.35f, paint)
    }
    drawLine(cyanOutline, Offset(x1, y0), Offset(x1, y1), 1f)
    // Days are compared by dividing epoch milliseconds by the length of one UTC day.
    val sameDay = rows.first().time / 86_400_000L == rows.last().time / 86_400_000L
    // Intraday intervals spanning under 48 hours print times, with the date added only when the
    // first and last rows fall on different days; longer spans and daily candles print dates only.
    val timeMask = if (intervalMinutes < 1440 && rows.last().time - rows.first().time < 172_800_000L) { if (sameDay) "HH:mm" else "dd.MM HH:mm" } else { "dd.MM" }
    // With a single row, or when the first and last labels would come closer than 7dp, only the
    // last label is drawn.
    val labelIndices = if (rows.size == 1 || x0 + paint.measureText(chartTime(rows.first().time, timeMask)) + 7.dp.toPx() > g.dataRight - paint.measureText(chartTime(rows.last().time, timeMask))) listOf(rows.lastIndex)
    else {
        val middle = rows.lastIndex / 2; val halfWidth = paint.measureText(chartTime(rows[middle].time, timeMask)) / 2
        // The middle label is added only when it clears both end labels by 7dp; otherwise just the
        // first and last are drawn.
        if (x0 + paint.measureText(chartTime(rows.first().time, timeMask)) + 7.dp.toPx() <= x(g, middle) - halfWidth && x(g, middle) + halfWidth + 7.dp.toPx() <= g.dataRight - paint.measureText(chartTime(rows.last().time, timeMask))) listOf(0, middle, rows.lastIndex) else listOf(0, rows.lastIndex)
    }
    labelIndices.forEach { index ->
        val sourceX = when (index) {
            // The last label is right-aligned at dataRight, the first left-aligned at x0 and the
            // middle centred on its candle; each also gets a faint vertical guide.
            rows.lastIndex -> g.dataRight
            0 -> x0
            else -> x(g, index)
        }
        drawLine(cyanOutlineSoft.copy(alpha = 0.05f), Offset(x(g, index), y0), Offset(x(g, index), y1), 1f)
        paint.textAlign = when (index) { rows.lastIndex -> Paint.Align.RIGHT; 0 -> Paint.Align.LEFT; else -> Paint.Align.CENTER }
        drawContext.canvas.nativeCanvas.drawText(chartTime(rows[index].time, timeMask), sourceX, size.height - 8.dp.toPx(), paint)
    }

    // Everything in this block is clipped to the plot, so candles, lines and markers outside the
    // scale do not spill onto the axis or time labels.
    withTransform({ clipRect(left = x0, top = y0, right = x1, bottom = y1) }, {
    rows.forEachIndexed { i, candle ->
        val color = if (candle.close >= candle.open) neonGreen else neonRed; val cx = x(g, i)
        drawLine(color, Offset(cx, priceY(y0, scale, y1, candle.high)), Offset(x(g, i), priceY(y0, scale, y1, candle.low)), max(1f, step * 0.1f))
        drawRect(color, topLeft = Offset(x(g, i) - step * 0.3f, minOf(priceY(y0, scale, y1, candle.open), priceY(y0, scale, y1, candle.close))), size = Size(max(1f, step * 0.6f), max(1.5f, abs(priceY(y0, scale, y1, candle.close) - priceY(y0, scale, y1, candle.open)))))
    }
    if (indicators.contains("EMA")) {
        drawCurve(rows, g, y0, scale, y1, neonCyan) { it.ema_fast }; drawCurve(rows, g, y0, scale, y1, neonPink) { it.ema_slow }
    }
    if (indicators.contains("VWAP")) drawCurve(rows, g, y0, scale, y1, neonAmber) { it.vwap }
    // One dash pattern is shared by the plan lines, the crosshair and the last-price line.
    val planDash = PathEffect.dashPathEffect(floatArrayOf(5.dp.toPx(), 4.dp.toPx()), 0f)
    // The two strategy levels are drawn only at the newest view and only when they fall inside the
    // scale; their labels are clamped so they stay below the plot top.
    if (chartOffset < .5f && currentLevels != null) listOf(Triple(currentLevels.upper, neonGreen, "ЛОНГ 15м"), Triple(currentLevels.lower, neonRed, "ШОРТ 15м")).forEach { (value, color, label) ->
        if (value <= scale.high && scale.low <= value) {
            drawLine(color.copy(alpha = .6f), Offset(x0, priceY(y0, scale, y1, value)), Offset(x1, priceY(y0, scale, y1, value)), 1.dp.toPx(), pathEffect = planDash)
            paint.color = color.toArgb(); paint.textAlign = Paint.Align.LEFT; drawContext.canvas.nativeCanvas.drawText(label, x0 + 4.dp.toPx(), (priceY(y0, scale, y1, value) - 3.dp.toPx()).coerceAtLeast(y0 + paint.textSize), paint)
        }
    }
    // The position is drawn only if it opened before the last visible candle closed. Entry, stop
    // and, when futuresExitPrice yields a price, the exit are kept only inside the scale and
    // sorted top to bottom so their labels stack in order.
    position?.takeIf { it.opened < rows.last().time + intervalMinutes * 60_000L }?.let { plan ->
        val labelEntries = listOfNotNull(
            Triple(plan.entry, textSecondary, "Вход"),
            Triple(plan.stop, neonRed, "Стоп"),
            futuresExitPrice(plan)?.let { Triple(it, neonGreen, if (plan.exit_kind == "channel") "Выход 15м" else "Цель") }
        ).filter { (value, _, _) -> value in scale.low..scale.high }.sortedBy { priceY(y0, scale, y1, it.first) }
        // The lines start half a stride before the first candle closing after the open. The last
        // row always qualifies here, so the index is never -1, and index 0 starts the lines at x0.
        val firstVisible = rows.indexOfFirst { it.time + intervalMinutes * 60_000L > plan.opened }
        val markerStartX = if (firstVisible <= 0) x0 else x(g, firstVisible) - .5f * step
        // Labels stack downward: each baseline sits 3dp above its line, but at least one text
        // height plus 3dp below the previous label.
        var occupiedBottom = y0 - 3.dp.toPx()
        val labelGap = paint.textSize + 3.dp.toPx()
        labelEntries.forEachIndexed { index, (value, color, label) ->
            drawLine(color.copy(alpha = .7f), Offset(markerStartX, priceY(y0, scale, y1, value)), Offset(x1, priceY(y0, scale, y1, value)), 1.dp.toPx(), pathEffect = planDash)
            val naturalTextY = priceY(y0, scale, y1, value) - 3.dp.toPx()
            val orderedMinimum = occupiedBottom + labelGap
            // The lower limit reserves room for the labels still to come, so the last one stays
            // above y1. Example: with three labels, the first can go no lower than y1 minus two
            // gaps.
            val boundedNaturalY = naturalTextY.coerceIn(y0 + paint.textSize, y1 - (labelEntries.lastIndex - index) * labelGap)
            val markerY = maxOf(orderedMinimum, boundedNaturalY)
            occupiedBottom = markerY
            val right = x1 - 3.dp.toPx()
            // A background box behind each right-aligned label masks the dashed line under the
            // text.
            drawRect(neonBg, Offset(right - paint.measureText(label) - 1.dp.toPx(), markerY - paint.textSize), Size(paint.measureText(label) + 2.dp.toPx(), paint.textSize + 1.dp.toPx()))
            paint.color = color.toArgb(); paint.textAlign = Paint.Align.RIGHT
            drawContext.canvas.nativeCanvas.drawText(label, right, markerY, paint)
        }
    }
    // Only open and close events are marked. A price that does not parse, lies outside the scale,
    // or has a time outside the visible candles gets no marker.
    events.filter { it.kind in listOf("open", "close") }.forEach { row ->
        val index = chartEventIndex(rows, row.time, intervalMinutes); val price = row.price?.toDoubleOrNull()
        if (index != null && price != null && price in scale.low..scale.high) {
            // x adds the fraction of the candle elapsed at the event. Example: 30 minutes into a
            // 60-minute candle at index 3 gives x0 + 3.5 × stride.
            val eventX = x0 + (index + (row.time - rows[index].time).toDouble() / (intervalMinutes * 60_000L)).toFloat() * step
            drawCircle(if (row.kind == "open") neonCyan else neonAmber, 3.dp.toPx(), Offset(eventX, priceY(y0, scale, y1, price)))
        }
    }
    // The crosshair crosses at the selected candle's close; indexOf finds the candle because
    // selected was taken from rows.
    selected?.let { candle ->
        val selectedX = x(g, rows.indexOf(candle))
        drawLine(textSecondary, Offset(selectedX, y0), Offset(selectedX, y1), 1f, pathEffect = planDash)
        val selectedY = priceY(y0, scale, y1, candle.close)
        drawLine(textSecondary, Offset(x0, selectedY), Offset(x1, selectedY), 1f, pathEffect = planDash)
        drawCircle(textPrimary, 3.dp.toPx(), Offset(selectedX, selectedY))
    }
    // The dashed last-close line is drawn at the true price, while the tag below uses the clamped
    // lastY.
    drawLine(neonCyan.copy(alpha = .55f), Offset(x0, priceY(y0, scale, y1, rows.last().close)), Offset(x1, priceY(y0, scale, y1, rows.last().close)), 1f, pathEffect = planDash)
    })
    // The price tag is drawn outside the clip, over the axis, spanning the axis width and centred
    // on lastY.
    drawRect(neonCyan.copy(alpha = .16f), topLeft = Offset(x1, lastY - 8.dp.toPx()), size = Size(axisWidth.toPx(), 16.dp.toPx()))
    paint.color = neonCyan.toArgb(); paint.textAlign = Paint.Align.LEFT
    // Offsetting the baseline by 0.35 × text size roughly centres the digits on the line, as for
    // the grid labels.
    drawContext.canvas.nativeCanvas.drawText(futuresPrice(rows.last().close), x1 + 5.dp.toPx(), lastY + paint.textSize * 0.35f, paint)
}

// Helpers that draw a price curve on the chart, mapping candle index to x and price to y.

/** Candle index→x via the chart geometry. */
private fun x(geometry: FuturesChartGeometry, i: Int): Float = geometry.x(i)

/** Price→y between top and bottom, using the scale's high and low. */
private fun priceY(
    top: Float, scale: FuturesPriceScale, bottom: Float, v: Double,
): Float = top + ((scale.high - v) / (scale.high - scale.low)).toFloat() * (bottom - top)

/** Draw one series as a connected line. Null values break the segment. */
private fun DrawScope.drawCurve(
    rows: List<FuturesCandle>, geometry: FuturesChartGeometry,
    top: Float, scale: FuturesPriceScale, bottom: Float,
    color: Color,
    field: (FuturesCandle) -> Double?,
) {
    // moveTo starts each run of non-null values and lineTo extends it, so nulls split the series
    // into separate pieces of one path.
    val path = Path()
    var inRun = false
    rows.forEachIndexed { i, b ->
        val v = field(b)
        if (v == null) { inRun = false; return@forEachIndexed }
        if (!inRun) { path.moveTo(x(geometry, i), priceY(top, scale, bottom, v)); inRun = true }
        else path.lineTo(x(geometry, i), priceY(top, scale, bottom, v))
    }
    drawPath(path, color, style = Stroke(1.2.dp.toPx()))
}
