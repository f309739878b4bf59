/*
 * Immutable value bundling optional hash and bounds with pair, points and maxStep.
 */
package com.telbevio.companion.ui.modeling

data class ChartSelection(
    val hash: String?,
    val start: Long?,
    val end: Long?,
    val pair: String,
    val points: Int,
    val maxStep: Long,
)
