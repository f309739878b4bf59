package com.telbevio.companion.ui.futures

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telbevio.companion.data.api.FuturesCandle
import com.telbevio.companion.data.api.FuturesEvent
import com.telbevio.companion.data.api.FuturesLevels
import com.telbevio.companion.data.api.FuturesPosition
import com.telbevio.companion.data.api.futuresExitPrice
import com.telbevio.companion.ui.theme.cyanOutlineSoft
import com.telbevio.companion.ui.theme.neonBg
import com.telbevio.companion.ui.theme.neonCyan
import com.telbevio.companion.ui.theme.textPrimary
import com.telbevio.companion.ui.theme.textSecondary
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt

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
    // Window size and offset are counted in candles and survive configuration changes. The
    // selection uses plain remember, so it is lost on recreation.
    var windowSize by rememberSaveable { mutableFloatStateOf(48f) }
    var startOffset by rememberSaveable { mutableFloatStateOf(0f) }
    /** Метка времени выбранной свечи. */
    var selectedTime by remember { mutableStateOf<Long?>(null) }
    // The window is at least 12 candles unless fewer exist. For example, 5 candles give a count of
    // 5, and 0 candles end composition here.
    val count = candles.size.coerceAtMost(windowSize.roundToInt().coerceAtLeast(12))
    if (count == 0) return
    val currentOffset = startOffset.roundToInt()
    // The offset counts candles back from the newest. The clamp keeps exactly `count` rows, so
    // with 200 candles, window 48 and offset 10, rows are 142 until 190.
    val end = (candles.size - currentOffset).coerceIn(count, candles.size)
    val rows = candles.subList(end - count, end)
    // Selection is matched by time rather than index, so it survives pan and zoom while the candle
    // stays in view. Otherwise the newest row is the focus.
    val selected = rows.firstOrNull { it.time == selectedTime }
    val focus = selected ?: rows.last()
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
            // Levels and position prices widen the scale only when fitting is requested and the
            // view sits at the newest candle, under half a candle of offset.
            listOfNotNull(levels?.upper, levels?.lower, position?.entry, position?.stop,
                position?.let(::futuresExitPrice))
        } else emptyList()
    )
    val density = LocalDensity.current
    // One Paint is shared by the axis and indicator canvases, and its color and alignment are
    // overwritten below.
    val paint = remember(density) {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = with(density) { 11.sp.toPx() }
            typeface = Typeface.MONOSPACE
        }
    }
    // The axis is wide enough for the widest tick label or the last close, plus 12dp, and never
    // narrower than 56dp.
    val labelWidth = scale.ticks.maxOf { paint.measureText(scalePrice(it, scale.step)) }
        .coerceAtLeast(paint.measureText(futuresPrice(rows.last().close)))
    val axisWidth = with(density) { (labelWidth + 12.dp.toPx()).toDp() }
        .coerceAtLeast(56.dp)

    Column(Modifier.fillMaxWidth().testTag("futures_chart")) {
        if (selected != null) {
            Text(
                "Открытие ${futuresPrice(focus.open)}  ·  Максимум ${futuresPrice(focus.high)}\n"
                    + "Минимум ${futuresPrice(focus.low)}  ·  Закрытие ${futuresPrice(focus.close)}",
                color = textPrimary,
                style = futuresFigures,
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
                    detectTransformGestures(panZoomLock = false) { _, pan, zoom, _ ->
                        windowSize = (windowSize / zoom).coerceIn(12f, candles.size.coerceAtLeast(12).toFloat())
                        // Stride is recomputed for the new window so pan pixels convert to candles
                        // at the current zoom.
                        val candleStride = futuresChartGeometry(size.width.toFloat(),
                            axisWidth.toPx(), density.density,
                            candles.size.coerceAtMost(windowSize.roundToInt()
                                .coerceAtLeast(12)))
                            .stride
                        // Dragging right raises the offset toward older candles, and the offset
                        // never exceeds the candles beyond one window.
                        startOffset = (startOffset + pan.x / candleStride)
                            .coerceIn(0f, (candles.size - windowSize).coerceAtLeast(0f))
                        selectedTime = null
                    }
                }
                .pointerInput(rows, axisWidth) {
                    detectTapGestures { point ->
                        val geometry = futuresChartGeometry(
                            size.width.toFloat(),
                            axisWidth.toPx(),
                            density.density,
                            rows.size,
                        )
                        val tapped = geometry.candleIndex(point.x, rows.size)?.let(rows::get)
                        // Tapping the selected candle again clears the selection.
                        if (tapped != null) selectedTime = if (selectedTime == tapped.time) null else tapped.time
                    }
                },
        ) {
            drawChartLayer(axisWidth, density, rows, paint, scale, intervalMinutes, visible, levels, position, events, selected, startOffset, this)
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Close time is open time plus the interval, so a 15-minute candle adds 900000 ms.
            Text(
                "Закрытие свечи · ${chartTime(focus.time + intervalMinutes * 60_000L)} UTC",
                color = textSecondary,
                fontSize = 12.sp,
                modifier = Modifier.weight(1f).padding(vertical = 5.dp),
            )
            // Reset appears only when the view differs from the default of the latest 48 candles
            // with nothing selected.
            if (startOffset > 0.5f || abs(windowSize - 48f) > 0.01f
                || selectedTime != null) {
                TextButton(onClick = { startOffset = 0f; windowSize = 48f; selectedTime = null },
                    modifier = Modifier.testTag("chart_reset")) { Text("Последние 48") }
            }
        }
        val indicators = listOf("RSI", "ATR", "RVOL").filter { visible.contains(it) }
        indicators.forEach { name ->
            val values = rows.map { if (name == "RSI") it.rsi else if (name == "ATR") it.atr else it.rvol }
            Text(
                "$name  ${values.lastOrNull()?.let(::futuresPrice) ?: "—"}",
                color = textSecondary,
                fontSize = 10.sp,
                style = futuresFigures,
                modifier = Modifier.padding(top = 8.dp),
            )
            Canvas(
                Modifier.fillMaxWidth().height(48.dp)
                    .background(neonBg, RoundedCornerShape(5.dp))
            ) {
                // Same geometry and axis width as the price canvas, so indicator points line up
                // under their candles.
                val geometry = futuresChartGeometry(
                    size.width,
                    axisWidth.toPx(),
                    density.density,
                    values.size,
                )
                val right = geometry.right
                // RSI uses a fixed 0 to 100 range. Other indicators include zero, and a max of at
                // least 0.001 keeps the divisor positive when all values are zero. When every
                // value is null the range is 0 to 1.
                val minValue = if (name == "RSI") 0.0 else min(0.0, values.filterNotNull().minOrNull() ?: 0.0)
                val maxValue = if (name == "RSI") 100.0 else values.filterNotNull().maxOrNull()
                    ?.coerceAtLeast(0.001) ?: 1.0
                val path = Path()
                var started = false
                values.forEachIndexed { index, value ->
                    if (value == null) started = false else {
                        val x = geometry.x(index)
                        // 4dp padding at top and bottom keeps the stroke inside the canvas.
                        val y = 4.dp.toPx() + ((maxValue - value) / (maxValue - minValue)).toFloat() *
                            (size.height - 8.dp.toPx())
                        if (!started) { path.moveTo(x, y); started = true } else path.lineTo(x, y)
                    }
                }
                drawPath(path, neonCyan.copy(alpha = .8f), style = Stroke(width = 1.dp.toPx()))
                paint.color = textSecondary.toArgb()
                paint.textAlign = Paint.Align.LEFT
                drawContext.canvas.nativeCanvas.drawText((if (name == "RSI") "100" else futuresPrice(maxValue)), right + 5.dp.toPx(), paint.textSize + 3.dp.toPx(), paint)
                drawContext.canvas.nativeCanvas.drawText((if (name == "RSI") "0" else futuresPrice(minValue)), right + 5.dp.toPx(), size.height - 4.dp.toPx(), paint)
            }
        }
    }
}
