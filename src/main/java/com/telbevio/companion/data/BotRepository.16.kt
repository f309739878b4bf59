package com.telbevio.companion.data

import com.telbevio.companion.data.api.ApiErrorBody
import com.telbevio.companion.data.api.DeviceTokenRequest
import com.telbevio.companion.data.api.MobileApi
import com.telbevio.companion.data.api.ReferralAnswerDto
import com.telbevio.companion.data.api.ReferralDecisionDto
import com.telbevio.companion.data.api.ReferralRowDto
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import retrofit2.HttpException

/**
 * Referral and device token requests, and the helpers that turn a failed request
 * into an ApiResult error.
 */
class BotRepository(
    private val api: MobileApi,
) {

    suspend fun referralClaim(): ApiResult<ReferralAnswerDto> =
        safeCall { api.referralClaim() }

    suspend fun adminReferrals(): ApiResult<List<ReferralRowDto>> =
        safeCall { api.adminReferrals() }

    suspend fun adminReferralDecide(login: String, approve: Boolean): ApiResult<ReferralAnswerDto> =
        safeCall {
            api.adminReferralDecide(ReferralDecisionDto(login = login, approve = approve))
        }

    /** Register the FCM token of this device. */
    suspend fun registerDeviceToken(fcmToken: String): ApiResult<Unit> =
        safeCall { api.registerDeviceToken(DeviceTokenRequest(token = fcmToken)) }

    /** Run a request; turn HTTP / network errors into [ApiResult.Error] */
    @Suppress("TooGenericExceptionCaught")
    private inline fun <T> safeCall(block: () -> T): ApiResult<T> =
        try {
            ApiResult.Success(block())
        } catch (e: CancellationException) {
            // Rethrown before the Throwable catch below, so cancelling the calling coroutine stops
            // it instead of returning an Error.
            throw e
        } catch (e: HttpException) {
            // The server's own "detail" text wins over the generic text for the status code; the
            // HTTP code is kept either way.
            ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code())
        } catch (e: IOException) {
            // Network/transport problem
            ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0)
        } catch (e: Throwable) {
            ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка")
        }

    private fun msgFor(code: Int) = when (code) {
        401 -> "Сессия истекла — войди заново"
        403 -> "Подписка неактивна"
        // Other 5xx codes, such as 501, get the generic "Ошибка" text.
        500, 502, 503, 504 -> "Сервер недоступен"
        else -> "Ошибка $code"
    }

    /** Parse the error body `{"detail":"..."}` → the human reason. */
    private fun extractDetail(e: HttpException): String? {
        return try {
            // string() reads the error body once; no body gives null, so the caller falls back to
            // msgFor.
            val raw = e.response()?.errorBody()?.string() ?: return null
            Json { ignoreUnknownKeys = true }
                .decodeFromString(ApiErrorBody.serializer(), raw).detail
        } catch (_: Throwable) {
            // Malformed or non-JSON bodies also fall back to the status-code message, so this
            // never throws.
            null
        }
    }
}
