package com.telbevio.companion.ui.futures

import android.graphics.Paint
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telbevio.companion.data.api.FuturesCandle
import com.telbevio.companion.data.api.FuturesEvent
import com.telbevio.companion.data.api.FuturesLevels
import com.telbevio.companion.data.api.FuturesPosition
import com.telbevio.companion.data.api.futuresExitPrice
import com.telbevio.companion.ui.theme.cyanOutline
import com.telbevio.companion.ui.theme.cyanOutlineSoft
import com.telbevio.companion.ui.theme.neonAmber
import com.telbevio.companion.ui.theme.neonBg
import com.telbevio.companion.ui.theme.neonCyan
import com.telbevio.companion.ui.theme.neonGreen
import com.telbevio.companion.ui.theme.neonPink
import com.telbevio.companion.ui.theme.neonRed
import com.telbevio.companion.ui.theme.textPrimary
import com.telbevio.companion.ui.theme.textSecondary
import kotlin.math.abs
import kotlin.math.max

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
    chartOffset: MutableFloatState
) {
    val g = futuresChartGeometry(size.width, axisWidth.toPx(), density.density, rows.size)
    val x0 = g.left
    val x1 = g.right
    val y0 = 12.dp.toPx()
    val y1 = size.height - 29.dp.toPx()
    val step = g.stride
    // The 8dp clamp keeps the 16dp last-price tag inside the plot. rows.last() throws on an empty
    // list, so rows must be non-empty.
    val lastY = priceY(y0, scale, y1, rows.last().close).coerceIn(y0 + 8.dp.toPx(), y1 - 8.dp.toPx())
    paint.color = textSecondary.toArgb(); paint.textAlign = Paint.Align.LEFT
    scale.ticks.forEach {
        val y = priceY(y0, scale, y1, it)
        drawLine(cyanOutlineSoft, Offset(x0, y), Offset(x1, y), 1f)
        // Tick labels closer than the tag's half height (8dp + 1dp) plus half a text line to the
        // last price are skipped so they don't overlap the tag.
        if (abs(y - lastY) > 9.dp.toPx() + paint.textSize / 2) drawContext.canvas.nativeCanvas.drawText(scalePrice(it, scale.step), x1 + 5.dp.toPx(), y + paint.textSize * 0.35f, paint)
    }
    drawLine(cyanOutline, Offset(x1, y0), Offset(x1, y1), 1f)
    // Compares UTC epoch-day numbers (milliseconds divided by 86_400_000).
    val daySpan = rows.first().time / 86_400_000L == rows.last().time / 86_400_000L
    // Intraday intervals spanning under 48 hours (172_800_000 ms) show the time of day, with the
    // date added when the span crosses a day. Everything else shows dates only.
    val timeMask = if (intervalMinutes < 1440 && rows.last().time - rows.first().time < 172_800_000L) { if (daySpan) "HH:mm" else "dd.MM HH:mm" } else { "dd.MM" }
    // If the first and last labels can't fit with a 7dp gap, or there is one row, only the last
    // label is drawn.
    val labelIndices = if (rows.size == 1 || x0 + paint.measureText(chartTime(rows.first().time, timeMask)) + 7.dp.toPx() > g.dataRight - paint.measureText(chartTime(rows.last().time, timeMask))) listOf(rows.lastIndex)
    else {
        val middle = rows.lastIndex / 2; val halfWidth = paint.measureText(chartTime(rows[middle].time, timeMask)) / 2
        // The middle label is added only when it clears both end labels by 7dp.
        if (x0 + paint.measureText(chartTime(rows.first().time, timeMask)) + 7.dp.toPx() <= x(g, middle) - halfWidth && x(g, middle) + halfWidth + 7.dp.toPx() <= g.dataRight - paint.measureText(chartTime(rows.last().time, timeMask))) listOf(0, middle, rows.lastIndex) else listOf(0, rows.lastIndex)
    }
    labelIndices.forEach { index ->
        val sourceX = when (index) {
            // End labels are anchored to the plot edges and aligned inward, but their grid lines
            // still sit on the candle centres.
            rows.lastIndex -> g.dataRight
            0 -> x0
            else -> x(g, index)
        }
        drawLine(cyanOutlineSoft.copy(alpha = 0.05f), Offset(x(g, index), y0), Offset(x(g, index), y1), 1f)
        paint.textAlign = when (index) { rows.lastIndex -> Paint.Align.RIGHT; 0 -> Paint.Align.LEFT; else -> Paint.Align.CENTER }
        drawContext.canvas.nativeCanvas.drawText(chartTime(rows[index].time, timeMask), sourceX, size.height - 8.dp.toPx(), paint)
    }

    // Everything in this block is clipped to the plot so it can't spill over the axis or the time
    // labels.
    withTransform({ clipRect(left = x0, top = y0, right = x1, bottom = y1) }, {
    rows.forEachIndexed { i, candle ->
        val color = if (candle.close >= candle.open) neonGreen else neonRed; val cx = x(g, i)
        drawLine(color, Offset(cx, priceY(y0, scale, y1, candle.high)), Offset(x(g, i), priceY(y0, scale, y1, candle.low)), max(1f, step * 0.1f))
        // The 1.5px minimum height keeps a candle with open equal to close visible.
        drawRect(color, topLeft = Offset(x(g, i) - step * 0.3f, minOf(priceY(y0, scale, y1, candle.open), priceY(y0, scale, y1, candle.close))), size = Size(max(1f, step * 0.6f), max(1.5f, abs(priceY(y0, scale, y1, candle.close) - priceY(y0, scale, y1, candle.open)))))
    }
    if (indicators.contains("EMA")) {
        drawCurve(rows, this, g, y0, scale, y1, neonCyan) { it.ema_fast }; drawCurve(rows, this, g, y0, scale, y1, neonPink) { it.ema_slow }
    }
    if (indicators.contains("VWAP")) drawCurve(rows, this, g, y0, scale, y1, neonAmber) { it.vwap }
    val planDash = PathEffect.dashPathEffect(floatArrayOf(5.dp.toPx(), 4.dp.toPx()), 0f)
    // Plan levels appear only while chartOffset is below 0.5, and only when they fall inside the
    // visible price range.
    if (chartOffset.floatValue < .5f && currentLevels != null) listOf(Triple(currentLevels.upper, neonGreen, "ЛОНГ 15м"), Triple(currentLevels.lower, neonRed, "ШОРТ 15м")).forEach { (value, color, label) ->
        if (value <= scale.high && scale.low <= value) {
            drawLine(color.copy(alpha = .6f), Offset(x0, priceY(y0, scale, y1, value)), Offset(x1, priceY(y0, scale, y1, value)), 1.dp.toPx(), pathEffect = planDash)
            paint.color = color.toArgb(); paint.textAlign = Paint.Align.LEFT; drawContext.canvas.nativeCanvas.drawText(label, x0 + 4.dp.toPx(), (priceY(y0, scale, y1, value) - 3.dp.toPx()).coerceAtLeast(y0 + paint.textSize), paint)
        }
    }
    // The position is drawn only if it opened before the last candle ends (its time plus one
    // interval).
    position?.takeIf { it.opened < rows.last().time + intervalMinutes * 60_000L }?.let { plan ->
        val labelEntries = listOfNotNull(
            Triple(plan.entry, textSecondary, "Вход"),
            Triple(plan.stop, neonRed, "Стоп"),
            futuresExitPrice(plan)?.let { Triple(it, neonGreen, if (plan.exit_kind == "channel") "Выход 15м" else "Цель") }
        ).filter { (value, _, _) -> value in scale.low..scale.high }.sortedBy { priceY(y0, scale, y1, it.first) }
        val firstVisible = rows.indexOfFirst { it.time + intervalMinutes * 60_000L > plan.opened }
        // Starts at the left edge of the candle slot containing the open, or at x0 if the open is
        // at or before the first row.
        val markerStartX = if (firstVisible <= 0) x0 else x(g, firstVisible) - .5f * step
        var occupiedBottom = y0 - 3.dp.toPx()
        val labelGap = paint.textSize + 3.dp.toPx()
        labelEntries.forEachIndexed { index, (value, color, label) ->
            drawLine(color.copy(alpha = .7f), Offset(markerStartX, priceY(y0, scale, y1, value)), Offset(x1, priceY(y0, scale, y1, value)), 1.dp.toPx(), pathEffect = planDash)
            val naturalTextY = priceY(y0, scale, y1, value) - 3.dp.toPx()
            val orderedMinimum = occupiedBottom + labelGap
            // The upper bound leaves room for the labels still below. With three labels, the first
            // is capped at y1 - 2 * labelGap.
            val boundedNaturalY = naturalTextY.coerceIn(y0 + paint.textSize, y1 - (labelEntries.lastIndex - index) * labelGap)
            // Each label sits at least labelGap below the previous one, even if that moves it off
            // its own level.
            val markerY = maxOf(orderedMinimum, boundedNaturalY)
            occupiedBottom = markerY
            val right = x1 - 3.dp.toPx()
            drawRect(neonBg, Offset(right - paint.measureText(label) - 1.dp.toPx(), markerY - paint.textSize), Size(paint.measureText(label) + 2.dp.toPx(), paint.textSize + 1.dp.toPx()))
            paint.color = color.toArgb(); paint.textAlign = Paint.Align.RIGHT
            drawContext.canvas.nativeCanvas.drawText(label, right, markerY, paint)
        }
    }
    events.filter { it.kind in listOf("open", "close") }.forEach { row ->
        val index = chartEventIndex(rows, row.time, intervalMinutes); val price = row.price?.toDoubleOrNull()
        if (index != null && price != null && price in scale.low..scale.high) {
            // Places the event proportionally inside its candle. On a 15-minute interval, an event
            // 5 minutes after candle 10 opens lands at x0 + 10.33 strides.
            val eventX = x0 + (index + (row.time - rows[index].time).toDouble() / (intervalMinutes * 60_000L)).toFloat() * step
            drawCircle(if (row.kind == "open") neonCyan else neonAmber, 3.dp.toPx(), Offset(eventX, priceY(y0, scale, y1, price)))
        }
    }
    selected?.let { candle ->
        val selectedX = x(g, rows.indexOf(candle))
        drawLine(textSecondary, Offset(selectedX, y0), Offset(selectedX, y1), 1f, pathEffect = planDash)
        val selectedY = priceY(y0, scale, y1, candle.close)
        drawLine(textSecondary, Offset(x0, selectedY), Offset(x1, selectedY), 1f, pathEffect = planDash)
        drawCircle(textPrimary, 3.dp.toPx(), Offset(selectedX, selectedY))
    }
    drawLine(neonCyan.copy(alpha = .55f), Offset(x0, priceY(y0, scale, y1, rows.last().close)), Offset(x1, priceY(y0, scale, y1, rows.last().close)), 1f, pathEffect = planDash)
    })
    // Drawn after the clip ends so the tag can sit in the axis area.
    drawRect(neonCyan.copy(alpha = .16f), topLeft = Offset(x1, lastY - 8.dp.toPx()), size = Size(axisWidth.toPx(), 16.dp.toPx()))
    paint.color = neonCyan.toArgb(); paint.textAlign = Paint.Align.LEFT
    drawContext.canvas.nativeCanvas.drawText(futuresPrice(rows.last().close), x1 + 5.dp.toPx(), lastY + paint.textSize * 0.35f, paint)
}
