/*
 * Kotlinx-serializable wrapper that places a list of integer ids under a single ids field.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class MarkReadRequest(val ids: List<Int>)
