/*
 * Serializable command result; absent keys decode to their defaults, which are null, or false for
 * done.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CommandResultDto(
    val status: String? = null,
    val done: Boolean = false,
    val ok: Boolean? = null,
    val error: String? = null,
)
