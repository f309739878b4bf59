/*
 * Suspending access to modeling data: snapshot, rules, calculation and history, each returned as
 * an ApiResult.
 */
package com.telbevio.companion.ui.modeling

import com.telbevio.companion.data.ApiResult
import com.telbevio.companion.data.api.ModelingRequest
import com.telbevio.companion.data.api.ModelingResult
import com.telbevio.companion.data.api.ModelingRules
import com.telbevio.companion.data.api.ModelingSnapshot
import kotlinx.serialization.json.JsonObject

interface ModelingReader {
    suspend fun snapshot(session: String): ApiResult<ModelingSnapshot>
    suspend fun rules(session: String): ApiResult<ModelingRules>
    suspend fun calculate(request: ModelingRequest): ApiResult<ModelingResult>
    /**
     * The default returns a 404 Error, so an implementation may leave history unsupported.
     */
    suspend fun history(
        session: String, start: Long, end: Long, runId: String,
        budget: Int = 32, rows: Int = 32, low: Double? = null, high: Double? = null,
    ): ApiResult<JsonObject> = ApiResult.Error("Архив не поддерживается", 404)
}
