/*
 * Serializable holder for five top-up warning amounts; any absent field decodes as 0.0.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class TopupWarningDto(
    val expected_fee: Double = 0.0,
    val balance: Double = 0.0,
    val short_by: Double = 0.0,
    val can_topup: Double = 0.0,
    val month_rate: Double = 0.0,
)
