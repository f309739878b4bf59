/*
 * Sorts chart markers so that the one nearest the touched point comes first, with positions
 * computed from the current marker layer.
 */
package com.telbevio.companion.ui.chart

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset

// Orders markers by their squared distance from the touched point.
class MarkerDistanceComparator(
    private val geometry: ChartGeometry,
    private val point: Offset,
    private val gestureLayer: State<MarkerLayer>,
) : Comparator<ChartMarker> {
    override fun compare(a: ChartMarker, b: ChartMarker): Int {
        val ax = geometry.markerPosition(a, gestureLayer.value) - point
        val bx = geometry.markerPosition(b, gestureLayer.value) - point
        // Squared distances keep the same order as true distances without a square root, and the
        // layer state is read anew on every comparison.
        return compareValues(ax.getDistanceSquared(), bx.getDistanceSquared())
    }
}
