package com.telbevio.companion.ui.chart

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/**
 * Единая геометрия видимого окна: (старт ряда, конец ряда, прямоугольник плота,
 * цена снизу/сверху, время с края по край, ширина под ось времени).
 */
data class ChartGeometry(
    val from: Int, val to: Int,
    val plot: Rect,
    val lo: Double, val hi: Double,
    val tFrom: Long, val tTo: Long,
    val timeW: Float,
) {
    /**
     * Held at 1 or more so a single-instant window never divides by zero; every time then maps to
     * plot.left.
     */
    val tSpan: Long get() = (tTo - tFrom).coerceAtLeast(1L)
    /**
     * Scaled by timeW, not plot width: tFrom=0, tTo=100, left=10, timeW=200 puts time 50 at x=110.
     */
    fun xOf(time: Long) = plot.left + timeW * ((time - tFrom).toFloat() / tSpan)
    fun yOf(price: Double) = plot.bottom - (plot.height * ((price - lo) / (hi - lo))).toFloat()

    /**
     * Ближайший видимый маркер (время в [tFrom]..[tTo]) не дальше 22 px от точки;
     * null если рядом пусто.
     */
    fun markerAt(data: ChartData, point: Offset): ChartMarker? {
        val visible = data.markers.filter { it.time in tFrom..tTo }
        val near = visible.minByOrNull {
            val dx = xOf(it.time) - point.x
            val dy = yOf(it.price) - point.y
            dx * dx + dy * dy
        } ?: return null
        val dx = xOf(near.time) - point.x
        val dy = yOf(near.price) - point.y
        // 484 is 22 squared, so distances compare without a square root.
        return if (dx * dx + dy * dy <= 484f) near else null
    }
}
