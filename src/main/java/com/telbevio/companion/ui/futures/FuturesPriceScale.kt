/*
 * Holds a price range from low to high, with its step and tick values.
 */
package com.telbevio.companion.ui.futures

data class FuturesPriceScale(
    val low: Double,
    val high: Double,
    val step: Double,
    val ticks: List<Double>,
)
