/*
 * Serializable holder for admin money totals and a per-person breakdown.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing JSON key decodes as zero or an empty list.
 */
@Serializable
data class AdminMoneyDto(
    val received_total: Double = 0.0,
    val owed_to_people: Double = 0.0,
    val earned_total: Double = 0.0,
    val people: List<AdminMoneyPersonDto> = emptyList(),
)
