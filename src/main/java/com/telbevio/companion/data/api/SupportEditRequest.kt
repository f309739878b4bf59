/*
 * Holds one text value that kotlinx.serialization encodes as an edit request body.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class SupportEditRequest(val text: String)
