package com.telbevio.companion.data

import com.telbevio.companion.data.api.CreatePairRequest
import com.telbevio.companion.data.api.MeResponse
import com.telbevio.companion.data.api.MobileApi
import com.telbevio.companion.data.api.PairActionResponse
import com.telbevio.companion.data.api.TransferDto
import com.telbevio.companion.data.api.TransferRequest
import com.telbevio.companion.data.api.TransferStartDto

import java.io.IOException
import java.util.concurrent.CancellationException

import retrofit2.HttpException

/**
 * Обёртка над [MobileApi] — возвращает [ApiResult] и не бросает исключения,
 * кроме отмены корутины.
 */
class BotRepository(
    private val api: MobileApi,
) {
    // ---- Пары ----

    suspend fun createPair(
        pair: String,
        exchange: String? = null,
    ): ApiResult<PairActionResponse> = try {
        val response = api.createPair(
            CreatePairRequest(
                pair = pair,
                // явный "mexc" не шлём
                exchange = exchange?.takeIf { it != "mexc" },
            )
        )
        ApiResult.Success(response)
    } catch (e: CancellationException) {
        // отмену корутины не глотаем
        throw e
    } catch (e: HttpException) {
        // The server's own error detail is preferred. The generic text for the status code is only
        // a fallback.
        ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code())
    } catch (e: IOException) {
        // Code 0 marks a failure with no HTTP response at all, such as a timeout or refused
        // connection, so it never clashes with a real status. The message includes the server
        // address last used.
        ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0)
    } catch (e: Throwable) {
        // Catch-all for anything else, such as a response that cannot be parsed. It follows the
        // cancellation catch, so a cancelled coroutine is rethrown instead of becoming an Error.
        // No status code is passed here.
        ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка")
    }

    /**
     * Same error mapping as createPair, repeated for every call below.
     */
    suspend fun closePair(sessionId: String): ApiResult<PairActionResponse> = try {
        val response = api.closePair(sessionId)
        ApiResult.Success(response)
    } catch (e: CancellationException) {
        throw e
    } catch (e: HttpException) {
        ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code())
    } catch (e: IOException) {
        ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0)
    } catch (e: Throwable) {
        ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка")
    }

    // ---- Трансферы ----

    suspend fun transfer(sessionId: String, to: String): ApiResult<TransferStartDto> = try {
        val dto = api.transfer(TransferRequest(sessionId, to))
        ApiResult.Success(dto)
    } catch (e: CancellationException) {
        throw e
    } catch (e: HttpException) {
        ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code())
    } catch (e: IOException) {
        ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0)
    } catch (e: Throwable) {
        ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка")
    }

    suspend fun transfers(): ApiResult<List<TransferDto>> = try {
        val list = api.transfers()
        ApiResult.Success(list)
    } catch (e: CancellationException) {
        throw e
    } catch (e: HttpException) {
        ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code())
    } catch (e: IOException) {
        ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0)
    } catch (e: Throwable) {
        ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка")
    }

    // ---- Профиль ----

    suspend fun me(): ApiResult<MeResponse> = try {
        val response = api.me()
        ApiResult.Success(response)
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
