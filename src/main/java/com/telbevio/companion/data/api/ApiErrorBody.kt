package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

/**
 * FastAPI error body `{"detail": "..."}`; a missing detail decodes as null.
 */
@Serializable
data class ApiErrorBody(
    val detail: String? = null,
)
