/*
 * Describes one modeling session as kotlinx-serialization data, with a free-form config map plus
 * optional chart, history and timestamps.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * The snake_case property names serve as the JSON keys, and the nullable fields default to null,
 * so inputs that omit those keys still decode.
 */
@Serializable
data class ModelingSnapshot(
    val session_id: String,
    val pair: String,
    val exchange: String,
    val config: Map<String, JsonElement>,
    val updated_at: String? = null,
    val chart: JsonObject? = null,
    val snapshot_id: String? = null,
    val chart_updated_at: String? = null,
    val history: ModelingHistory? = null,
)
