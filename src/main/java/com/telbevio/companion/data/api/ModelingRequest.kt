/*
 * Modeling request with arbitrary JSON config values, string rules and a start–end range; no field
 * has a default, so all are required.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class ModelingRequest(
    val session_id: String,
    val config: Map<String, JsonElement>,
    val capital: String,
    val start: Long,
    val end: Long,
    val rules: Map<String, String>,
    val chart_hash: String,
    val snapshot_id: String
)
