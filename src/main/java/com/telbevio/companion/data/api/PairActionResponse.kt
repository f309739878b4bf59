package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

/**
 * request_id is required: it is the id of the queued tab request (see [TabRequestDto.id]).
 */
@Serializable
data class PairActionResponse(
    val request_id: Int,
)
