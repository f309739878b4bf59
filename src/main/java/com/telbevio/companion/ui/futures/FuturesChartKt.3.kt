package com.telbevio.companion.ui.futures

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.telbevio.companion.data.api.FuturesCandle

// Part of the FuturesChart file's top-level declarations: draws a price curve on a
// chart, mapping candle index to x and price to y positions.

/** Candle index→x via the chart geometry. */
private fun chartX(geometry: FuturesChartGeometry, i: Int): Float = geometry.x(i)

/** Price→y between top and bottom, using the scale's high and low. */
private fun chartY(
    top: Float, scale: FuturesPriceScale, bottom: Float, v: Double,
): Float = top + ((scale.high - v) / (scale.high - scale.low)).toFloat() * (bottom - top)

/** Draw one series as a connected line. Null values break the segment. */
private fun DrawScope.drawCurve(
    rows: List<FuturesCandle>, geometry: FuturesChartGeometry,
    top: Float, scale: FuturesPriceScale, bottom: Float,
    color: Color,
    field: (FuturesCandle) -> Double?,
) {
    val path = Path()
    var inRun = false
    rows.forEachIndexed { i, b ->
        val v = field(b)
        // A null value ends the current run, so the next value starts a new subpath and missing
        // data shows as a gap rather than a line bridging it.
        if (v == null) { inRun = false; return@forEachIndexed }
        // The first point of each run moves without drawing, so no segment joins it to the
        // previous point.
        if (!inRun) { path.moveTo(chartX(geometry, i), chartY(top, scale, bottom, v)); inRun = true }
        else path.lineTo(chartX(geometry, i), chartY(top, scale, bottom, v))
    }
    // Stroke style outlines the path instead of filling the area it encloses.
    drawPath(path, color, style = Stroke(1.2.dp.toPx()))
}
