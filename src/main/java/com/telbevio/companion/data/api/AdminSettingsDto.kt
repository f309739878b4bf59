/*
 * Holds admin settings decoded from JSON, with defaults filling any missing fields.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class AdminSettingsDto(
    val session_id: String = "",
    val pair: String? = null,
    val config: Map<String, JsonElement> = emptyMap(),
)
