package com.telbevio.companion.data

import com.telbevio.companion.data.api.AdminOverviewDto
import com.telbevio.companion.data.api.AppVersionResponse
import com.telbevio.companion.data.api.MobileApi
import com.telbevio.companion.data.api.PayLinkResponse
import com.telbevio.companion.data.api.ReferralInfoDto
import java.io.IOException
import java.util.concurrent.CancellationException
import retrofit2.HttpException

/**
 * Each method wraps one MobileApi call and turns every failure except cancellation into
 * ApiResult.Error, so callers branch on the result instead of catching.
 */
class BotRepository(
    private val api: MobileApi,
) {

    suspend fun payLink(): ApiResult<PayLinkResponse> = try {
        val response = api.payLink()
        ApiResult.Success(response)
    } catch (e: CancellationException) {
        // Rethrow so coroutine cancellation reaches the caller instead of becoming an Error; this
        // catch must stay above the Throwable one, which would otherwise swallow it.
        throw e
    } catch (e: HttpException) {
        // The server's detail text wins; msgFor is used only when extractDetail returns null. The
        // HTTP status is kept as the code.
        ApiResult.Error(message = extractDetail(e) ?: msgFor(e.code()), code = e.code())
    } catch (e: IOException) {
        // Code 0 marks a transport failure with no HTTP response.
        ApiResult.Error(message = describeNetworkError(e, ServerAddress.lastUsed), code = 0)
    } catch (e: Throwable) {
        // No code is passed here; a fixed text stands in when the exception has no message.
        ApiResult.Error(message = e.localizedMessage ?: "Неизвестная ошибка")
    }

    suspend fun adminOverview(): ApiResult<AdminOverviewDto> = try {
        val dto = api.adminOverview()
        ApiResult.Success(dto)
    } catch (e: CancellationException) {
        throw e
    } catch (e: HttpException) {
        ApiResult.Error(message = extractDetail(e) ?: msgFor(e.code()), code = e.code())
    } catch (e: IOException) {
        ApiResult.Error(message = describeNetworkError(e, ServerAddress.lastUsed), code = 0)
    } catch (e: Throwable) {
        ApiResult.Error(message = e.localizedMessage ?: "Неизвестная ошибка")
    }

    /** Информация о версии приложения. */
    suspend fun appVersion(): ApiResult<AppVersionResponse> = try {
        val response = api.appVersion()
        ApiResult.Success(response)
    } catch (e: CancellationException) {
        throw e
    } catch (e: HttpException) {
        ApiResult.Error(message = extractDetail(e) ?: msgFor(e.code()), code = e.code())
    } catch (e: IOException) {
        ApiResult.Error(message = describeNetworkError(e, ServerAddress.lastUsed), code = 0)
    } catch (e: Throwable) {
        ApiResult.Error(message = e.localizedMessage ?: "Неизвестная ошибка")
    }

    /** Последняя версия приложения. */
    suspend fun latestApp(): ApiResult<AppVersionResponse> = try {
        val response = api.latestApp()
        ApiResult.Success(response)
    } catch (e: CancellationException) {
        throw e
    } catch (e: HttpException) {
        ApiResult.Error(message = extractDetail(e) ?: msgFor(e.code()), code = e.code())
    } catch (e: IOException) {
        ApiResult.Error(message = describeNetworkError(e, ServerAddress.lastUsed), code = 0)
    } catch (e: Throwable) {
        ApiResult.Error(message = e.localizedMessage ?: "Неизвестная ошибка")
    }

    /** Данные реферальной программы. */
    suspend fun referral(): ApiResult<ReferralInfoDto> = try {
        val dto = api.referral()
        ApiResult.Success(dto)
    } catch (e: CancellationException) {
        throw e
    } catch (e: HttpException) {
        ApiResult.Error(message = extractDetail(e) ?: msgFor(e.code()), code = e.code())
    } catch (e: IOException) {
        ApiResult.Error(message = describeNetworkError(e, ServerAddress.lastUsed), code = 0)
    } catch (e: Throwable) {
        ApiResult.Error(message = e.localizedMessage ?: "Неизвестная ошибка")
    }

}
