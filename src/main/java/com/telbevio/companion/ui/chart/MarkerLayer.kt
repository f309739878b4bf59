/*
 * Bundles loose markers, groups and per-marker offsets for drawing.
 */
package com.telbevio.companion.ui.chart

data class MarkerLayer(
    val markers: List<ChartMarker>,
    val groups: List<ChartMarkerGroup>,
    val offsets: Map<ChartMarker, MarkerOffset> = emptyMap(),
) {
    /**
     * Each group adds its member count.
     */
    val count: Int get() = markers.size + groups.sumOf { it.count }
}
