package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Property names become JSON keys as written; config values keep their JSON types.
 */
@Serializable
data class SettingsUpdateRequest(
    val session_id: String,
    val config: Map<String, JsonElement>,
)
