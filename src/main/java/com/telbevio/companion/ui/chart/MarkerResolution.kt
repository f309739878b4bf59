/*
 * Column and row counts paired with a low-to-high value range.
 */
package com.telbevio.companion.ui.chart

data class MarkerResolution(
    val columns: Int,
    val rows: Int,
    val low: Double,
    val high: Double,
)
