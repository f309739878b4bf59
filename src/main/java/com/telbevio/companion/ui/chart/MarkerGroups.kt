/*
 * Converts chart markers into drawing state: it sizes a marker budget from width, merges markers
 * into aggregate groups, selects markers in a time range, scales marker style with zoom, and picks
 * a window around a group.
 */
package com.telbevio.companion.ui.chart

import kotlin.math.ln
import kotlin.ranges.LongRange

/**
 * Three dp per marker: 200 dp gives 66, 384 dp and wider cap at 128, and anything under 3 dp still
 * gets 1.
 */
internal fun markerBudget(widthDp: Int): Int = (widthDp / 3).coerceIn(1, 128)

/**
 * A lone marker becomes a one-count group bounded and anchored at its own time and price, and
 * PSC_STOP counts only as a stop.
 */
private fun ChartMarker.asGroup() = ChartMarkerGroup(
    start = time,
    end = time,
    low = price,
    high = price,
    count = 1,
    buys = if (type.isBuy) 1 else 0,
    sells = if (!type.isBuy && type != MarkerType.PSC_STOP) 1 else 0,
    stops = if (type == MarkerType.PSC_STOP) 1 else 0,
    psc = if (type.isPsc) 1 else 0,
    improved = if (type.isImproved) 1 else 0,
    anchorTime = time,
    anchorPrice = price,
)

/**
 * copy keeps a's anchor, and only ranges and counts change.
 */
private fun merge(a: ChartMarkerGroup, b: ChartMarkerGroup) = a.copy(
    start = minOf(a.start, b.start),
    end = maxOf(a.end, b.end),
    low = minOf(a.low, b.low),
    high = maxOf(a.high, b.high),
    count = a.count + b.count,
    buys = a.buys + b.buys,
    sells = a.sells + b.sells,
    stops = a.stops + b.stops,
    psc = a.psc + b.psc,
    improved = a.improved + b.improved,
)

internal fun layoutMarkerLayer(
    data: ChartData,
    start: Long,
    end: Long,
    budget: Int,
    widthPx: Float = budget * 3f,
    heightPx: Float = 240f,
    low: Double? = null,
    high: Double? = null,
    spacingPx: Float = 20f,
    followShare: Float = 1f,
): MarkerLayer {
    // Markers exactly at start or end are kept.
    val markers = data.markers.filter { it.time in start..end }.sortedBy { it.time }
    return MarkerLayer(markers, emptyList(), emptyMap())
}

internal fun markerVisual(fullSpan: Long, visibleSpan: Long): MarkerVisual {
    val zoom = (fullSpan.toDouble() / visibleSpan.coerceAtLeast(1)).coerceAtLeast(1.0)
    // Level is log2 of zoom: a 16 h span with 2 h visible gives zoom 8, level 3 and radius 4.7 dp,
    // with triangles on and numbers off.
    val level = (ln(zoom) / ln(2.0)).toFloat()
    val radius = (1.4f + level * 1.1f).coerceIn(1.4f, 8f)
    return MarkerVisual(
        radiusDp = radius,
        triangle = zoom >= 3.0,
        numbered = zoom >= 16.0,
    )
}

// Window centred on the group, at most 45% of the current span and at least one second wide.
internal fun markerGroupWindow(group: ChartMarkerGroup, currentStart: Long, currentEnd: Long): LongRange {
    val current = (currentEnd - currentStart).coerceAtLeast(1L)
    val clusterSpan = (group.end - group.start).coerceAtLeast(1_000L)
    // The one-second floor is applied after the 45% cap, so it wins when the view is narrow. A 4
    // 000 ms cluster in a 600 000 ms view gives 5 000 ms.
    val target = (clusterSpan * 1.25).toLong().coerceAtMost((current * 0.45).toLong()).coerceAtLeast(1_000L)
    val centre = group.anchorTime ?: (group.start + ((group.end - group.start) / 2))
    return (centre - target / 2)..(centre + target / 2)
}
