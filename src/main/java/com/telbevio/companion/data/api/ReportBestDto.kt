/*
 * Serializable best-report entry; every field has a default, so a payload missing any key still
 * decodes.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ReportBestDto(
    val pair: String? = null,
    val net_usdt: Double = 0.0,
    val closed_at: String = ""
)
