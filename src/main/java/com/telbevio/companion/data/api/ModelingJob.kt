/*
 * Serializable modeling job state; result and error default to null when missing.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ModelingJob(
    val job_id: String,
    val status: String,
    val result: ModelingResult? = null,
    val error: String? = null
)
