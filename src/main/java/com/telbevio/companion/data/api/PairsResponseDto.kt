package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

// ── Pairs ─────────────────────────────────────────────────────────

@Serializable
data class PairsResponseDto(
    val pairs: List<String> = emptyList(),
    val count: Int = 0,
    val age_seconds: Int? = null,
)
