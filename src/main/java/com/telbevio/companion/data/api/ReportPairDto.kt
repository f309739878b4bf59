/*
 * Serializable per-pair report row; absent keys decode to defaults, such as zero profit and zero
 * sells.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ReportPairDto(
    val pair: String = "",
    val profit: Double = 0.0,
    val sells: Int = 0
)
