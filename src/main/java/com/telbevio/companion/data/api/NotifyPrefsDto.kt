/*
 * Holds notification preference settings as a kotlinx-serializable value, with a default for every
 * property so that missing keys decode to those defaults.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

/**
 * The property names are used as they are for the serialized keys, because no SerialName
 * annotations rename them.
 */
@Serializable
data class NotifyPrefsDto(
    val push_enabled: Boolean = true,
    val quiet_from: Int? = null,
    val quiet_to: Int? = null,
    val tz_offset_min: Int = 0,
    val digest_enabled: Boolean = true,
    val digest_hour: Int = 9,
    val defaults: Map<String, Boolean> = emptyMap(),
    val tunable: List<String> = emptyList(),
    val always: List<String> = emptyList(),
    val pairs: Map<String, Map<String, Boolean>> = emptyMap(),
)
