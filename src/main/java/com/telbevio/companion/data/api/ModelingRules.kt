package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

/**
 * Modeling rules, with their source and a note.
 */
@Serializable
data class ModelingRules(val rules: Map<String, String>, val source: String, val note: String)
