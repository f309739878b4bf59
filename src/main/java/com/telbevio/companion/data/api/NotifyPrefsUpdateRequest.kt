package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

/** All fields are optional and default to null. */
@Serializable
data class NotifyPrefsUpdateRequest(
    val push_enabled: Boolean? = null,
    val quiet_from: Int? = null,
    val quiet_to: Int? = null,
    val tz_offset_min: Int? = null,
    val digest_enabled: Boolean? = null,
    val digest_hour: Int? = null,
    val pair: String? = null,
    val events: Map<String, Boolean>? = null,
)
