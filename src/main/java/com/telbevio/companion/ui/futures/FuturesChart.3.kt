package com.telbevio.companion.ui.futures

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telbevio.companion.data.api.FuturesCandle
import com.telbevio.companion.data.api.FuturesChartResponse
import com.telbevio.companion.data.api.FuturesDetail
import com.telbevio.companion.data.api.FuturesEvent
import com.telbevio.companion.data.api.FuturesLevels
import com.telbevio.companion.data.api.FuturesPosition
import com.telbevio.companion.ui.theme.CyanOutlineSoft
import com.telbevio.companion.ui.theme.CyanSelectedFill
import com.telbevio.companion.ui.theme.NeonAmber
import com.telbevio.companion.ui.theme.NeonBg
import com.telbevio.companion.ui.theme.NeonCyan
import com.telbevio.companion.ui.theme.NeonPanel
import com.telbevio.companion.ui.theme.NeonPurple
import com.telbevio.companion.ui.theme.TextPrimary
import com.telbevio.companion.ui.theme.TextSecondary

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
    // Saved per card id, so opening another card starts again at its strategy interval with its
    // own line choices. The menu's open state is not saved.
    var localInterval by rememberSaveable(card.id) { mutableIntStateOf(strategyInterval) }
    var visible by rememberSaveable(card.id) { mutableStateOf(emptyList<String>()) }
    var showLevels by rememberSaveable(card.id) { mutableStateOf(true) }
    var fitLevels by rememberSaveable(card.id) { mutableStateOf(false) }
    var showMenu by remember { mutableStateOf(false) }
    val indicatorOptions = listOf("EMA", "VWAP", "RSI", "ATR", "RVOL")
    // An interval supplied by the caller overrides the locally remembered one.
    val effectiveInterval = selectedInterval ?: localInterval
    val usingStrategyChart = effectiveInterval == strategyInterval
    // The loaded archive only applies to the chosen interval when it differs from the strategy's own one.
    val activeChart = chart?.takeIf { it.interval_minutes == effectiveInterval && !usingStrategyChart }
    // For a non-strategy interval, a response for another interval counts as no candles rather
    // than showing the wrong period.
    val candles = if (usingStrategyChart) detail.candles else activeChart?.candles.orEmpty()

    Column(
        modifier = Modifier.fillMaxWidth().testTag("futures_chart_area"),
    ) {
        // Only a trailing "USDT" is removed from the symbol.
        Text("Цена ${card.symbol.removeSuffix("USDT")} · USDT", color = NeonCyan, style = MaterialTheme.typography.titleMedium)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The local copy is updated too, so the choice survives even if the caller passes
            // null.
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
                ) { }
                DropdownMenu(
                    expanded = showMenu,
                    onDismissRequest = { showMenu = false },
                    containerColor = NeonPanel,
                ) {
                    // The level toggles appear only when there is a position or strategy levels to
                    // draw.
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
                    indicatorOptions.forEach { line ->
                        val checked = line in visible
                        ChartLineChoice(
                            label = line,
                            checked = checked,
                            tag = "indicator_$line",
                        ) {
                            // The list keeps the order of selection, and the header chips follow
                            // that order.
                            visible = if (line in visible) visible - line else visible + line
                            showMenu = false
                        }
                    }
                }
            }
        }
        // Keying on the interval throws away the chart's remembered state whenever the period
        // changes.
        key(effectiveInterval) {
            // The strategy interval always uses detail.candles, so archive loading and errors only
            // matter for other intervals. An empty candle list shows the message either way.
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
                    // An error takes precedence over loading. The fallback is also reached when
                    // the strategy interval simply has no candles.
                    val message = when {
                        !usingStrategyChart && chartError != null -> chartError
                        !usingStrategyChart && chartLoading -> "Загружаем ${intervalLabel(effectiveInterval)}…"
                        else -> "Пока нет закрытых свечей ${intervalLabel(effectiveInterval)}"
                    }
                    Text(message, modifier = Modifier.padding(12.dp), color = TextSecondary, fontSize = 14.sp)
                }
            } else {
                FuturesChart(
                    candles = candles,
                    visible = visible,
                    position = card.position.takeIf { showLevels },
                    trades = detail.trades,
                    timeframe = effectiveInterval,
                    levels = card.explanation?.levels.takeIf { showLevels },
                    fitLevels = fitLevels && showLevels,
                )
            }
        }
        // The note and the stale warning come only from a loaded archive, never from the strategy
        // chart.
        activeChart?.note?.takeIf(String::isNotBlank)?.let { note ->
            Text(note, color = TextSecondary, fontSize = 13.sp)
        }
        if (activeChart?.stale == true) {
            Text("Показаны последние сохранённые свечи этого периода.", color = NeonAmber, fontSize = 13.sp)
        }
    }
}

@Composable
private fun ChartLineChoice(label: String, checked: Boolean, tag: String, onClick: () -> Unit) {
    DropdownMenuItem(
        text = { Text(label, color = if (checked) NeonCyan else TextPrimary, fontWeight = FontWeight.Medium) },
        onClick = onClick,
        leadingIcon = { if (checked) Icon(Icons.Default.Check, contentDescription = null, tint = NeonCyan) },
        modifier = Modifier.testTag(tag),
    )
}

/**
 * Rounds up to the nearest listed period, so 10 reads "15м" and anything above 240 reads "12ч".
 */
private fun intervalLabel(tf: Int): String = when {
    tf <= 5 -> "5м"
    tf <= 15 -> "15м"
    tf <= 30 -> "30м"
    tf <= 60 -> "1ч"
    tf <= 120 -> "2ч"
    tf <= 240 -> "4ч"
    else -> "12ч"
}

@Composable
private fun FuturesTimeframes(selected: Int, onSelect: (Int) -> Unit) {
    val timeframes = listOf(5 to "5м", 15 to "15м", 30 to "30м", 60 to "1ч", 120 to "2ч", 240 to "4ч", 720 to "12ч")
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        timeframes.forEach { (value, label) ->
            TextButton(
                onClick = { onSelect(value) },
                modifier = Modifier
                    .weight(1f)
                    .testTag("chart_tf_$value")
                    .background(if (selected == value) CyanSelectedFill else Color.Transparent, RoundedCornerShape(5.dp)),
                contentPadding = PaddingValues(horizontal = 1.dp, vertical = 0.dp),
            ) {
                Text(label, fontSize = 14.sp, color = if (selected == value) NeonCyan else TextPrimary, fontWeight = FontWeight.Bold, maxLines = 1)
            }
        }
    }
}

@Composable
private fun FuturesChart(
    candles: List<FuturesCandle>,
    visible: List<String>,
    position: FuturesPosition?,
    trades: List<FuturesEvent>,
    timeframe: Int,
    levels: FuturesLevels?,
    fitLevels: Boolean,
) {
    // Only the newest 420 candles are drawn, and the point indices restart at 0 within that
    // window, so event and axis indices refer to the window and not to the full list.
    val recent = candles.takeLast(420)
    val points = recent.mapIndexed { index, candle ->
        val seconds = if (candle.ts > 10_000_000_000L) candle.ts / 1000L else candle.ts
        ChartPoint(
            index = index,
            ts = seconds,
            open = candle.open,
            high = candle.high,
            low = candle.low,
            close = candle.close,
            volume = candle.volume,
        )
    }
    // Labels go on the first point, the last point and every 60th point. With 420 points that is
    // 0, 60, …, 360 and 419, which makes eight labels. A last index that is a multiple of 60 is
    // not listed twice.
    val axisLabels = points
        .filter { it.index == 0 || it.index == points.lastIndex || it.index % 60 == 0 }
        .map { point -> point to formatChartTime(point.ts, timeframe) }
    val eventPoints = trades.mapNotNull { event ->
        val index = points.indexOfLast { point -> point.ts <= event.ts }
        if (index >= 0) {
            ChartEventMarker(
                index = index,
                price = event.price,
                label = event.action ?: event.type,
            )
        } else {
            null
        }
    }
    // When there is no entry price, the average price is used.
    val entry = position?.entry ?: position?.average
    // The baseline is the close of the first drawn candle, not its open.
    val open = remember(points) { points.firstOrNull()?.close }
    val last = remember(points) { points.lastOrNull()?.close }
    val changeLabel = remember(open, last) {
        // A zero baseline is treated as missing so the division cannot produce infinity. Closes of
        // 100 and 103 give "+3.00%".
        if (open == null || open == 0.0 || last == null) "—" else {
            val value = (last - open) / open * 100.0
            "${if (value >= 0.0) "+" else ""}${"%.2f".format(value)}%"
        }
    }
    val changePalette = chartPalette()
    // The colour follows the "+" prefix. An unchanged price shows "+0.00%" in green, and the "—"
    // placeholder shows red.
    val changeColor = if (changeLabel.startsWith("+")) changePalette.green else changePalette.red
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(changeLabel, color = changeColor, fontSize = 11.sp)
            visible.forEach { indicator ->
                Text(
                    indicator,
                    fontSize = 7.sp,
                    color = when (indicator) {
                        "EMA" -> NeonAmber
                        "VWAP" -> NeonCyan
                        "RSI" -> NeonPurple
                        "ATR" -> changePalette.red
                        else -> TextSecondary
                    },
                )
            }
        }
        FuturesMarketChart(
            candles = points,
            eventMarkers = eventPoints,
            entryPrice = entry,
            stopPrice = position?.stop_loss,
            tp1Price = position?.tp1 ?: levels?.take_profit_levels?.getOrNull(0),
            tp2Price = position?.tp2 ?: levels?.take_profit_levels?.getOrNull(1),
            timeAxisLabels = axisLabels,
            indicators = buildSet {
                // Volume is always shown. EMA expands into two lines, and the insertion order is
                // kept.
                add("Объём")
                if ("EMA" in visible) {
                    add("EMA 20")
                    add("EMA 50")
                }
                if ("VWAP" in visible) add("VWAP")
                if ("RSI" in visible) add("RSI")
                if ("ATR" in visible) add("ATR")
                if ("RVOL" in visible) add("RVOL")
            }.toList(),
            position = position,
            levels = levels,
            fitLevels = fitLevels,
            livePriceChart = true,
        )
    }
}
