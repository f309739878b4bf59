/*
 * Models one session's chart reply, decoded by kotlinx.serialization.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

/**
 * Decoding fails without session_id or chart; omitted others become null.
 */
@Serializable
data class ChartResponseDto(
    val session_id: String,
    val pair: String? = null,
    val chart: ChartPayloadDto,
    val updated_at: String? = null,
    val age_seconds: Int? = null,
)
