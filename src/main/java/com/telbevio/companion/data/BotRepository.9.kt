package com.telbevio.companion.data

import com.telbevio.companion.data.api.MobileApi
import com.telbevio.companion.data.api.NotificationItemDto
import com.telbevio.companion.data.api.PortfolioDto
import com.telbevio.companion.data.api.SessionCardDto
import com.telbevio.companion.data.api.SettingsResponseDto
import com.telbevio.companion.data.api.SettingsUpdateRequest
import com.telbevio.companion.data.api.SettingsUpdateResponse
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonElement
import retrofit2.HttpException

/**
 * Each call wraps one MobileApi request in ApiResult, so callers get Success or Error and only
 * cancellation propagates as an exception.
 */
class BotRepository(private val api: MobileApi) {

    suspend fun settings(sessionId: String): ApiResult<SettingsResponseDto> = try {
        ApiResult.Success(api.settings(sessionId))
    } catch (e: CancellationException) {
        throw e
    } catch (e: HttpException) {
        ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code())
    } catch (e: IOException) {
        ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0)
    } catch (e: Throwable) {
        ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка")
    }

    suspend fun updateSettings(sessionId: String, config: Map<String, JsonElement>): ApiResult<SettingsUpdateResponse> = try {
        ApiResult.Success(api.updateSettings(SettingsUpdateRequest(sessionId, config)))
    } catch (e: CancellationException) {
        throw e
    } catch (e: HttpException) {
        ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code())
    } catch (e: IOException) {
        ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0)
    } catch (e: Throwable) {
        ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка")
    }

    suspend fun sessions(): ApiResult<List<SessionCardDto>> = try {
        ApiResult.Success(api.sessions())
    } catch (e: CancellationException) {
        throw e
    } catch (e: HttpException) {
        ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code())
    } catch (e: IOException) {
        ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0)
    } catch (e: Throwable) {
        ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка")
    }

    suspend fun portfolio(window: String = "7d"): ApiResult<PortfolioDto> = try {
        ApiResult.Success(api.portfolio(window))
    } catch (e: CancellationException) {
        throw e
    } catch (e: HttpException) {
        ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code())
    } catch (e: IOException) {
        ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0)
    } catch (e: Throwable) {
        ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка")
    }

    suspend fun notifications(type: String? = null, pair: String? = null, limit: Int = 60): ApiResult<List<NotificationItemDto>> = try {
        ApiResult.Success(api.notifications(limit = limit, type = type, pair = pair))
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
