/*
 * Serializable named check; a missing passed decodes as null and a missing detail as empty.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class FuturesGate(
    val key: String,
    val title: String,
    val passed: Boolean? = null,
    val detail: String = "",
)
