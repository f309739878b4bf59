package com.telbevio.companion.data

import com.telbevio.companion.data.api.MobileApi
import com.telbevio.companion.data.api.NotifyPrefsDto
import com.telbevio.companion.data.api.NotifyPrefsUpdateRequest
import com.telbevio.companion.data.api.RestartAfterCycleRequest
import com.telbevio.companion.data.api.RestartAfterCycleResponse
import com.telbevio.companion.data.api.StatsResetResponse
import java.io.IOException
import java.util.concurrent.CancellationException
import retrofit2.HttpException

/**
 * API-эндпоинты бота → [ApiResult]. HTTP-ошибки и сетевые сбои
 * преобразуются в понятные сообщения, без silent-catches.
 */
class BotRepository(internal val api: MobileApi) {

    /**
     * Every call here follows the same pattern. Only the API call differs, so a change to the
     * error mapping must be made in all five methods.
     */
    suspend fun deleteExchangeKeys(exchange: String): ApiResult<Map<String, Boolean>> =
        try {
            ApiResult.Success(api.deleteExchangeKeys(exchange))
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            // Prefers the detail extracted from the error response, and falls back to the generic
            // message for the status code when none is found.
            ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code())
        } catch (e: IOException) {
            // Code 0 marks a failure with no HTTP response. The message mentions the last server
            // address used.
            ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0)
        } catch (e: Throwable) {
            // Catch-all, so an unexpected exception becomes an Error result instead of crashing
            // the caller.
            ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка")
        }

    suspend fun notifyPrefs(): ApiResult<NotifyPrefsDto> =
        try {
            ApiResult.Success(api.notifyPrefs())
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code())
        } catch (e: IOException) {
            ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0)
        } catch (e: Throwable) {
            ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка")
        }

    suspend fun saveNotifyPrefs(req: NotifyPrefsUpdateRequest): ApiResult<NotifyPrefsDto> =
        try {
            ApiResult.Success(api.saveNotifyPrefs(req))
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code())
        } catch (e: IOException) {
            ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0)
        } catch (e: Throwable) {
            ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка")
        }

    suspend fun resetStats(): ApiResult<StatsResetResponse> =
        try {
            ApiResult.Success(api.resetStats())
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code())
        } catch (e: IOException) {
            ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0)
        } catch (e: Throwable) {
            ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка")
        }

    suspend fun setRestartAfterCycle(pair: String, armed: Boolean): ApiResult<RestartAfterCycleResponse> =
        try {
            ApiResult.Success(api.setRestartAfterCycle(RestartAfterCycleRequest(pair, armed)))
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
