/*
 * Serializable body pairing a crash trace with app version, device and time.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CrashReportRequest(
    val app_version: String,
    val device: String,
    val happened_at: String,
    val trace: String,
)
