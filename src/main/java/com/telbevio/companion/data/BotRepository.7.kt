package com.telbevio.companion.data

import com.telbevio.companion.data.api.ExchangeKeysRequest
import com.telbevio.companion.data.api.ExchangeKeysResponse
import com.telbevio.companion.data.api.ExchangesDto
import com.telbevio.companion.data.api.MobileApi
import com.telbevio.companion.data.api.PairsResponseDto
import com.telbevio.companion.data.api.TabRequestDto
import java.io.IOException
import java.util.concurrent.CancellationException
import retrofit2.HttpException

/**
 * Wraps each MobileApi call in an ApiResult so callers get Success or Error instead of an
 * exception. Every method shares the same catch chain, so a change to error mapping must be made
 * in all five.
 */
class BotRepository(private val api: MobileApi) {

    /**
     * Cancellation is rethrown first so a cancelled coroutine stops instead of being reported as
     * an Error by the final Throwable catch.
     */
    suspend fun tabRequests(): ApiResult<List<TabRequestDto>> = try {
        ApiResult.Success(api.tabRequests())
    } catch (e: CancellationException) { throw e }
    catch (e: HttpException) { ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code()) }
    catch (e: IOException) { ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0) }
    catch (e: Throwable) { ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка") }

    suspend fun pairs(exchange: String? = null): ApiResult<PairsResponseDto> {
        val ex = if (exchange == "mexc") null else exchange  // "mexc" is requested without an exchange filter
        return try {
            ApiResult.Success(api.pairs(ex))
        } catch (e: CancellationException) { throw e }
        catch (e: HttpException) { ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code()) }
        catch (e: IOException) { ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0) }
        catch (e: Throwable) { ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка") }
    }

    suspend fun exchanges(): ApiResult<ExchangesDto> = try {
        ApiResult.Success(api.exchanges())
    } catch (e: CancellationException) { throw e }
    catch (e: HttpException) { ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code()) }
    catch (e: IOException) { ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0) }
    catch (e: Throwable) { ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка") }

    /**
     * A null passphrase is passed through unchanged to the request.
     */
    suspend fun saveExchangeKeys(
        exchange: String,
        key: String,
        secret: String,
        passphrase: String?,
    ): ApiResult<ExchangeKeysResponse> = try {
        ApiResult.Success(api.saveExchangeKeys(ExchangeKeysRequest(exchange, key, secret, passphrase)))
    } catch (e: CancellationException) { throw e }
    catch (e: HttpException) { ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code()) }
    catch (e: IOException) { ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0) }
    catch (e: Throwable) { ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка") }

    suspend fun recheckExchangeKeys(exchange: String): ApiResult<ExchangeKeysResponse> = try {
        ApiResult.Success(api.recheckExchangeKeys(exchange))
    } catch (e: CancellationException) { throw e }
    catch (e: HttpException) { ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code()) }
    catch (e: IOException) { ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0) }
    catch (e: Throwable) { ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка") }
}
