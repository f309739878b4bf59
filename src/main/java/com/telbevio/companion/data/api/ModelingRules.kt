package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

/**
 * Reglas de modelado, junto con su origen y una nota.
 */
@Serializable
data class ModelingRules(val rules: Map<String, String>, val source: String, val note: String)
