/*
 * Holds one tab request as a serializable record whose snake_case property names match the
 * serialized keys directly.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

/**
 * Only id, action and status must be present; any other missing key takes its default, so ok
 * becomes false.
 */
@Serializable
data class TabRequestDto(
    val id: Int,
    val action: String,
    val pair: String? = null,
    val session_id: String? = null,
    val status: String,
    val ok: Boolean = false,
    val detail: String? = null,
    val created_at: String? = null,
)
