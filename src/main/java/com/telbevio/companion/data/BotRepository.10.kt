package com.telbevio.companion.data

import com.telbevio.companion.data.api.AcceptedResponse
import com.telbevio.companion.data.api.MarkReadRequest
import com.telbevio.companion.data.api.MexcEmailRequest
import com.telbevio.companion.data.api.MobileApi
import com.telbevio.companion.data.api.MoneyStateDto
import com.telbevio.companion.data.api.ProfileDataDto
import com.telbevio.companion.data.api.ProfileUpdateRequest
import com.telbevio.companion.data.api.ProfileUpdateResponse
import java.io.IOException
import java.util.concurrent.CancellationException
import retrofit2.HttpException

// Remote calls of the bot companion. Each call returns an ApiResult and maps
// failures to an error result; cancellation is rethrown.
class BotRepository(private val api: MobileApi) {

    suspend fun markRead(ids: List<Int>): ApiResult<Unit> = try {
        // Any response body is ignored; success only means no exception was thrown.
        api.markRead(MarkReadRequest(ids = ids))
        ApiResult.Success(Unit)
    } catch (ce: CancellationException) {
        // Must stay ahead of the Throwable catch below, which would otherwise swallow coroutine
        // cancellation and report it as an error.
        throw ce
    } catch (e: HttpException) {
        // Non-2xx reply: the server's detail text is preferred, otherwise a message chosen by
        // status code; the code is kept in the result.
        ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code())
    } catch (e: IOException) {
        // Code 0 marks a failure with no HTTP reply, such as a lost connection; the message names
        // the last server address used.
        ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0)
    } catch (e: Throwable) {
        // Catch-all with no status code; a null message falls back to the fixed text.
        ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка")
    }

    suspend fun profile(): ApiResult<ProfileDataDto> = try {
        ApiResult.Success(api.profile())
    } catch (ce: CancellationException) {
        // Same error mapping and order as markRead.
        throw ce
    } catch (e: HttpException) {
        ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code())
    } catch (e: IOException) {
        ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0)
    } catch (e: Throwable) {
        ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка")
    }

    /** Обновление профиля. Возвращает ProfileUpdateResponse. */
    suspend fun updateProfile(req: ProfileUpdateRequest): ApiResult<ProfileUpdateResponse> = try {
        ApiResult.Success(api.updateProfile(req))
    } catch (ce: CancellationException) {
        throw ce
    } catch (e: HttpException) {
        ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code())
    } catch (e: IOException) {
        ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0)
    } catch (e: Throwable) {
        ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка")
    }

    /** Sends the MEXC e-mail. */
    suspend fun setMexcEmail(email: String): ApiResult<AcceptedResponse> = try {
        ApiResult.Success(api.setMexcEmail(MexcEmailRequest(email = email)))
    } catch (ce: CancellationException) {
        throw ce
    } catch (e: HttpException) {
        ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code())
    } catch (e: IOException) {
        ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0)
    } catch (e: Throwable) {
        ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка")
    }

    /** Money/billing state. */
    suspend fun billing(): ApiResult<MoneyStateDto> = try {
        ApiResult.Success(api.billing())
    } catch (ce: CancellationException) {
        throw ce
    } catch (e: HttpException) {
        ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code())
    } catch (e: IOException) {
        ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0)
    } catch (e: Throwable) {
        ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка")
    }
}
