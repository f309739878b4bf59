/*
 * Cancels a modeling job with a three-second limit; thrown errors become a failed Result, and a
 * timeout can yield null.
 */
package com.telbevio.companion.data

import com.telbevio.companion.data.api.MobileApi
import com.telbevio.companion.data.api.ModelingJob

import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun MobileApi.cancelModelingJob(id: String): Result<ModelingJob>? =
    withTimeoutOrNull(3_000) {
        runCatching { modelingCancel(id) }
    }
