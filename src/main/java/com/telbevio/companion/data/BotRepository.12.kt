package com.telbevio.companion.data

import com.telbevio.companion.data.api.AcceptedResponse
import com.telbevio.companion.data.api.AdminDepositDto
import com.telbevio.companion.data.api.AdminMoneyDto
import com.telbevio.companion.data.api.ClaimRequest
import com.telbevio.companion.data.api.MobileApi
import com.telbevio.companion.data.api.MoneyMovementDto
import com.telbevio.companion.data.api.SentRequest

import java.io.IOException
import java.util.concurrent.CancellationException
import retrofit2.HttpException

/**
 * Suspend calls that wrap billing and admin requests from the API and turn
 * their outcome into an ApiResult.
 */
class BotRepository(
    private val api: MobileApi,
) {
    // ---- billing ----
    suspend fun billingMovements(): ApiResult<List<MoneyMovementDto>> = try {
        ApiResult.Success(api.billingMovements())
    } catch (e: CancellationException) {
        // Rethrown before the Throwable catch below, which would otherwise swallow coroutine
        // cancellation and turn it into an ordinary error result. The same order holds in every
        // call in this class.
        throw e
    } catch (e: HttpException) {
        // Prefers the detail the server sent and falls back to a message chosen by status code.
        // The code is kept so callers can tell, for example, 403 from 500.
        ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code())
    } catch (e: IOException) {
        // Code 0 means no HTTP response arrived, so it can't be confused with a real status.
        ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0)
    } catch (e: Throwable) {
        // Any other failure gets no status code.
        ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка")
    }

    suspend fun billingClaim(txid: String): ApiResult<AcceptedResponse> = try {
        ApiResult.Success(api.billingClaim(ClaimRequest(txid)))
    } catch (e: CancellationException) {
        throw e
    } catch (e: HttpException) {
        ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code())
    } catch (e: IOException) {
        ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0)
    } catch (e: Throwable) {
        ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка")
    }

    suspend fun billingSent(amount: Double): ApiResult<AcceptedResponse> = try {
        ApiResult.Success(api.billingSent(SentRequest(amount)))
    } catch (e: CancellationException) {
        throw e
    } catch (e: HttpException) {
        ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code())
    } catch (e: IOException) {
        ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0)
    } catch (e: Throwable) {
        ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка")
    }

    // ---- admin ----
    suspend fun adminBilling(): ApiResult<AdminMoneyDto> = try {
        ApiResult.Success(api.adminBilling())
    } catch (e: CancellationException) {
        throw e
    } catch (e: HttpException) {
        ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code())
    } catch (e: IOException) {
        ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0)
    } catch (e: Throwable) {
        ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка")
    }

    suspend fun adminDeposits(): ApiResult<List<AdminDepositDto>> = try {
        ApiResult.Success(api.adminDeposits())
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
