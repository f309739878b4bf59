package com.telbevio.companion.data

import com.telbevio.companion.data.api.CommandRequest
import com.telbevio.companion.data.api.DownloadLinkResponse
import com.telbevio.companion.data.api.HwidResetRequest
import com.telbevio.companion.data.api.MobileApi
import com.telbevio.companion.data.api.PasswordChangeRequest
import com.telbevio.companion.data.api.SecurityCodeResponse
import java.io.IOException
import java.util.concurrent.CancellationException
import retrofit2.HttpException

/**
 * Wraps each MobileApi call into an ApiResult. Every method catches in the same order.
 * Cancellation is rethrown before the Throwable clause, because that clause would otherwise
 * swallow it and stop the coroutine from cancelling.
 */
class BotRepository(
    private val api: MobileApi,
) {

    suspend fun confirmPasswordChange(code: String, newPassword: String): ApiResult<SecurityCodeResponse> =
        try {
            ApiResult.Success(
                api.confirmPasswordChange(PasswordChangeRequest(code = code, new_password = newPassword))
            )
        } catch (e: CancellationException) {
            // отмену корутины не превращаем в ошибку
            throw e
        } catch (e: HttpException) {
            // The server's own detail text is preferred. The status-code message is used only when
            // no detail is extracted.
            ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code())
        } catch (e: IOException) {
            // Code 0 marks a failure with no HTTP response, so callers can tell it apart from any
            // real server status.
            ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0)
        } catch (e: Throwable) {
            // This clause must stay last, since it catches whatever the earlier clauses did not.
            // It passes no code.
            ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка")
        }

    suspend fun requestHwidReset(): ApiResult<SecurityCodeResponse> =
        try {
            ApiResult.Success(api.requestHwidReset())
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code())
        } catch (e: IOException) {
            ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0)
        } catch (e: Throwable) {
            ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка")
        }

    suspend fun confirmHwidReset(code: String): ApiResult<SecurityCodeResponse> =
        try {
            ApiResult.Success(api.confirmHwidReset(HwidResetRequest(code = code)))
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code())
        } catch (e: IOException) {
            ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0)
        } catch (e: Throwable) {
            ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка")
        }

    suspend fun sendCommand(command: String, sessionId: String? = null): ApiResult<Int> =
        try {
            // Only the command id from the response reaches the caller.
            ApiResult.Success(api.command(CommandRequest(command, sessionId)).command_id)
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code())
        } catch (e: IOException) {
            ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0)
        } catch (e: Throwable) {
            ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка")
        }

    /** Запросить ссылку на скачивание. */
    suspend fun downloadLink(): ApiResult<DownloadLinkResponse> =
        try {
            ApiResult.Success(api.downloadLink())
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
