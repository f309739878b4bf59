package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

/**
 * Serializes to a JSON object with a single numeric "amount" field.
 */
@Serializable
data class SentRequest(val amount: Double)
