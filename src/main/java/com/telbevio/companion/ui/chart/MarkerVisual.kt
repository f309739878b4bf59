/*
 * Marker radius in dp and whether triangles and numbers are drawn.
 */
package com.telbevio.companion.ui.chart

data class MarkerVisual(
    val radiusDp: Float,
    val triangle: Boolean,
    val numbered: Boolean,
)
