package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

// --- DTOs for support chat ---

@Serializable
data class SupportSendRequest(
    val text: String = "",
    val file_ids: List<String> = emptyList(),
    val to_login: String? = null,
)
