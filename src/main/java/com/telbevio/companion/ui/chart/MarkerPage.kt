/*
 * One page of markers plus the time and key to continue from.
 */
package com.telbevio.companion.ui.chart

data class MarkerPage(
    val items: List<ChartMarker>,
    val more: Boolean,
    val nextTime: Long,
    val nextKey: String,
)
