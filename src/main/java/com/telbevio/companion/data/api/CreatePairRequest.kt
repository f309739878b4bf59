/*
 * Serializable body naming a pair, with exchange optional and defaulting to null.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CreatePairRequest(
    val pair: String,
    val exchange: String? = null,
)
