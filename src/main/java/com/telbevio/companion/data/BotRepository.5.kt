package com.telbevio.companion.data

import com.telbevio.companion.data.api.ChartResponseDto
import com.telbevio.companion.data.api.ChartSummaryDto
import com.telbevio.companion.data.api.MobileApi
import com.telbevio.companion.data.api.StatusResponse
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject
import retrofit2.HttpException

/**
 * Calls that fetch status, charts and chart or history markers from the mobile API
 * and turn each outcome into an ApiResult.
 */
class BotRepository(
    private val api: MobileApi,
) {
    /**
     * Every call here uses the same catch order. Each narrower catch must stay above the Throwable
     * branch, or it is never reached.
     */
    suspend fun status(): ApiResult<StatusResponse> =
        try {
            ApiResult.Success(api.status())
        } catch (e: CancellationException) {
            // Cancellation must propagate so the calling coroutine actually stops. Without this
            // rethrow, the Throwable branch below would turn it into an Error result.
            throw e
        } catch (e: HttpException) {
            // The detail text extracted from the error response wins. msgFor supplies a message
            // from the status code only when none can be extracted.
            ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code())
        } catch (e: IOException) {
            // Code 0 marks a failure with no HTTP response, which keeps it apart from any real
            // status code. The message is built against the last server address used.
            ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0)
        } catch (e: Throwable) {
            // This is the last resort for anything the branches above do not match. It falls back
            // to a fixed text when the exception carries no message.
            ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка")
        }

    suspend fun chart(sessionId: String): ApiResult<ChartResponseDto> =
        try {
            ApiResult.Success(api.chart(sessionId))
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code())
        } catch (e: IOException) {
            ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0)
        } catch (e: Throwable) {
            ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка")
        }

    suspend fun charts(): ApiResult<List<ChartSummaryDto>> =
        try {
            ApiResult.Success(api.charts())
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code())
        } catch (e: IOException) {
            ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0)
        } catch (e: Throwable) {
            ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка")
        }

    suspend fun chartHistory(
        sessionId: String,
        start: Long,
        end: Long,
        runId: String? = null,
        markerAfter: Int = 0,
        markerBudget: Int = 32,
        markerRows: Int = 32,
        markerLow: Double? = null,
        markerHigh: Double? = null,
    ): ApiResult<JsonObject> =
        try {
            ApiResult.Success(
                api.chartHistory(
                    sessionId,
                    start,
                    end,
                    runId,
                    markerAfter,
                    markerBudget,
                    marker_rows = markerRows,
                    marker_low = markerLow,
                    marker_high = markerHigh,
                ),
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code())
        } catch (e: IOException) {
            ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0)
        } catch (e: Throwable) {
            ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка")
        }

    suspend fun historyMarkers(
        sessionId: String,
        start: Long,
        end: Long,
        runId: String?,
        afterTime: Long = 0L,
        afterKey: String = "",
    ): ApiResult<JsonObject> =
        try {
            ApiResult.Success(
                api.historyMarkers(
                    sessionId,
                    start,
                    end,
                    runId,
                    afterTime,
                    afterKey,
                ),
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code())
        } catch (e: IOException) {
            ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0)
        } catch (e: Throwable) {
            ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка")
        }
}
