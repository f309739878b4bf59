/*
 * Holds one support chat message decoded with kotlinx.serialization; any absent field falls back
 * to its default.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

/**
 * Property names serve directly as the JSON keys, so snake_case names must stay as written.
 */
@Serializable
data class SupportMessageDto(
    val id: Int = 0,
    val from_admin: Boolean = false,
    val text: String = "",
    val files: List<SupportFileDto> = emptyList(),
    val created_at: String = "",
    val edited: Boolean = false,
    val mine: Boolean = false,
)
