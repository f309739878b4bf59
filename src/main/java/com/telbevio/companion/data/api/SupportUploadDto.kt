package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

/**
 * An uploaded support attachment; its id goes into the message that carries it.
 */
@Serializable
data class SupportUploadDto(
    val id: String = "",
    val name: String = "",
    val mime: String = "",
    val size: Long = 0,
)
