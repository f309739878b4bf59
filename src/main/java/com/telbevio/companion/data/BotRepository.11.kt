package com.telbevio.companion.data

import android.content.Context
import com.telbevio.companion.data.api.CapitalInfoDto
import com.telbevio.companion.data.api.CommandRequest
import com.telbevio.companion.data.api.CommandResponse
import com.telbevio.companion.data.api.CommandResultDto
import com.telbevio.companion.data.api.MobileApi
import com.telbevio.companion.data.api.MoneyDealsDto
import com.telbevio.companion.data.api.MonthlyReportDto

// Remote calls that return ApiResult values and map failures to error messages.
class BotRepository(private val context: Context? = null) {

    private val api: MobileApi = NetworkModule.getMobileApi(context)

    /**
     * Money deals for [year]-[month].
     */
    suspend fun billingDeals(year: Int, month: Int): ApiResult<MoneyDealsDto> {
        return try {
            ApiResult.Success(api.billingDeals(year = year, month = month))
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: retrofit2.HttpException) {
            // The server's own detail text comes first, with a message chosen by status code as
            // the fallback; the status travels with the error.
            ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code())
        } catch (e: java.io.IOException) {
            // Code 0 marks a failure with no HTTP response, so callers can tell network errors
            // from server statuses.
            ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0)
        } catch (e: Throwable) {
            // Catches everything else; the Russian text covers exceptions without a message, and
            // no status code is passed.
            ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка")
        }
    }

    /**
     * Capital info for the session [sessionId].
     */
    suspend fun capitalInfo(sessionId: String): ApiResult<CapitalInfoDto> {
        return try {
            ApiResult.Success(api.capitalInfo(sessionId))
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: retrofit2.HttpException) {
            ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code())
        } catch (e: java.io.IOException) {
            ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0)
        } catch (e: Throwable) {
            ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка")
        }
    }

    /**
     * Sends an `ADD_CAPITAL` command with [amount] for the session [sessionId].
     */
    suspend fun addCapital(sessionId: String, amount: Double): ApiResult<CommandResponse> {
        return try {
            ApiResult.Success(
                api.command(
                    CommandRequest("ADD_CAPITAL", sessionId, amount),
                )
            )
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: retrofit2.HttpException) {
            ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code())
        } catch (e: java.io.IOException) {
            ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0)
        } catch (e: Throwable) {
            ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка")
        }
    }

    /** Fetches the result of the command [id]. */
    suspend fun commandResult(id: Int): ApiResult<CommandResultDto> {
        return try {
            ApiResult.Success(api.commandResult(id))
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: retrofit2.HttpException) {
            ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code())
        } catch (e: java.io.IOException) {
            ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0)
        } catch (e: Throwable) {
            ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка")
        }
    }

    /**
     * Monthly report for [year] / [month]; both default to 0.
     */
    suspend fun monthlyReport(year: Int = 0, month: Int = 0): ApiResult<MonthlyReportDto> {
        return try {
            // Zero defaults are passed through as they are, so the server decides what year 0 or
            // month 0 means.
            ApiResult.Success(api.monthlyReport(year = year, month = month))
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: retrofit2.HttpException) {
            ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code())
        } catch (e: java.io.IOException) {
            ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0)
        } catch (e: Throwable) {
            ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка")
        }
    }

}
