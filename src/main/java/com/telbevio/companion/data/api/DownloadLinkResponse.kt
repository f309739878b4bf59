/*
 * Serializable model carrying a download URL, filename and version.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding requires all three.
 */
@Serializable
data class DownloadLinkResponse(
    val url: String,
    val filename: String,
    val version: String,
)
