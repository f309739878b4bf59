/*
 * Serializable reply pairing an ok flag with a detail text that defaults to empty when absent.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class AdminAnswerDto(
    val ok: Boolean,
    val detail: String = ""
)
