/*
 * Maps between candle index and x position: candle i is centred in the slot of width stride that
 * starts at left + i * stride.
 */
package com.telbevio.companion.ui.futures

/**
 * Геометрия фьючерсного графика.
 */
internal data class FuturesChartGeometry(
    val left: Float,
    val right: Float,
    val dataRight: Float,
    val stride: Float,
) {
    fun x(index: Int): Float = left + (index + 0.5f) * stride

    fun candleIndex(x: Float, count: Int): Int? {
        // With left 0 and stride 10, x 25 gives index 2.
        if (count <= 0 || x < left || x >= dataRight) return null
        return ((x - left) / stride).toInt().coerceIn(0, count - 1)
    }
}
