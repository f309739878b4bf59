package com.telbevio.companion.data

import com.telbevio.companion.data.api.FuturesConnectionRequest
import com.telbevio.companion.data.api.FuturesConnectionResponse
import com.telbevio.companion.data.api.FuturesDemoConnectionRequest
import com.telbevio.companion.data.api.FuturesDemoConnectionStatus
import com.telbevio.companion.data.api.MobileApi
import com.telbevio.companion.data.api.ModelingSnapshot
import java.io.IOException
import java.util.concurrent.CancellationException
import retrofit2.HttpException

// Every call maps its outcome to an ApiResult; cancellation is rethrown.
class BotRepository(private val api: MobileApi) {

    // ── Фьючерсы: подключение ──────

    suspend fun futuresConnection(req: FuturesConnectionRequest): ApiResult<FuturesConnectionResponse> = try {
        // Catch order matters: CancellationException is rethrown before the Throwable branch, so
        // cancelling the caller's coroutine stops it instead of turning into an error result.
        ApiResult.Success(api.futuresConnection(req))
    } catch (e: CancellationException) { throw e }
    catch (e: HttpException) { ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code()) }
    catch (e: IOException) { ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0) }
    catch (e: Throwable) { ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка") }

    // ── Демо-подключение фьючерсов: статус / сохранение / проверка ──
    suspend fun futuresDemoConnection(): ApiResult<FuturesDemoConnectionStatus> = try {
        // Code 0 on IOException marks a failure with no HTTP status, keeping it apart from any
        // server response code.
        ApiResult.Success(api.futuresDemoConnection())
    } catch (e: CancellationException) { throw e }
    catch (e: HttpException) { ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code()) }
    catch (e: IOException) { ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0) }
    catch (e: Throwable) { ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка") }

    /**
     * For HTTP errors the server's detail text wins; the generic status-code message is only a
     * fallback when none is extracted.
     */
    suspend fun futuresDemoConnectionSave(req: FuturesDemoConnectionRequest): ApiResult<FuturesDemoConnectionStatus> = try {
        ApiResult.Success(api.futuresDemoConnectionSave(req))
    } catch (e: CancellationException) { throw e }
    catch (e: HttpException) { ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code()) }
    catch (e: IOException) { ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0) }
    catch (e: Throwable) { ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка") }

    /**
     * Same mapping as the other calls, so any change to error handling must be repeated in every
     * method.
     */
    suspend fun futuresDemoConnectionCheck(): ApiResult<FuturesDemoConnectionStatus> = try {
        ApiResult.Success(api.futuresDemoConnectionCheck())
    } catch (e: CancellationException) { throw e }
    catch (e: HttpException) { ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code()) }
    catch (e: IOException) { ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0) }
    catch (e: Throwable) { ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка") }

    // ── Моделирование: снимок ────────────
    suspend fun modelingSnapshot(sessionId: String): ApiResult<ModelingSnapshot> = try {
        ApiResult.Success(api.modelingSnapshot(sessionId))
    } catch (e: CancellationException) { throw e }
    catch (e: HttpException) { ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code()) }
    catch (e: IOException) { ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0) }
    catch (e: Throwable) { ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка") }

}
