/*
 * Holds one file's id, name, mime type and size, serialized with kotlinx.serialization.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding accepts JSON with keys missing.
 */
@Serializable
data class SupportFileDto(
    val id: String = "",
    val name: String = "",
    val mime: String = "",
    val size: Long = 0,
)
