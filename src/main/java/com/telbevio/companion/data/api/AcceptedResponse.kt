package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

/** Simple accepted/detail response */
@Serializable
data class AcceptedResponse(
    val accepted: Boolean,
    val detail: String = "",
)
