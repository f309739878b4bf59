package com.telbevio.companion.data

import com.telbevio.companion.data.api.AdminAnswerDto
import com.telbevio.companion.data.api.AdminAssignRequest
import com.telbevio.companion.data.api.AdminCreditRequest
import com.telbevio.companion.data.api.AdminDaysRequest
import com.telbevio.companion.data.api.AdminSuspendRequest
import com.telbevio.companion.data.api.MobileApi
import com.telbevio.companion.data.api.SecurityCodeResponse
import java.io.IOException
import java.util.concurrent.CancellationException
import retrofit2.HttpException

// Admin actions and the password change request. Each call turns API failures into an
// ApiResult; coroutine cancellation is rethrown.
class BotRepository(private val api: MobileApi) {

    /**
     * The cancellation catch must stay ahead of the Throwable catch, or a cancelled scope would
     * get an Error result instead of stopping. A detail sent by the server is preferred over the
     * generic text for the status code. Code 0 marks a failure where no HTTP response arrived at
     * all.
     */
    suspend fun adminDays(login: String, days: Int, reason: String?): ApiResult<AdminAnswerDto> =
        try { ApiResult.Success(api.adminDays(AdminDaysRequest(login, days, reason))) }
        catch (e: CancellationException) { throw e }
        catch (e: HttpException) { ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code()) }
        catch (e: IOException)   { ApiResult.Error(e.describeNetworkError(ServerAddress.lastUsed), 0) }
        catch (e: Throwable)     { ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка") }

    /**
     * The amount goes to the server as given; no range or sign check happens here.
     */
    suspend fun adminCredit(login: String, amount: Double, reason: String?): ApiResult<AdminAnswerDto> =
        try { ApiResult.Success(api.adminCredit(AdminCreditRequest(login, amount, reason))) }
        catch (e: CancellationException) { throw e }
        catch (e: HttpException) { ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code()) }
        catch (e: IOException)   { ApiResult.Error(e.describeNetworkError(ServerAddress.lastUsed), 0) }
        catch (e: Throwable)     { ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка") }

    suspend fun adminSuspend(login: String, suspend: Boolean, reason: String?): ApiResult<AdminAnswerDto> =
        try { ApiResult.Success(api.adminSuspend(AdminSuspendRequest(login, suspend, reason))) }
        catch (e: CancellationException) { throw e }
        catch (e: HttpException) { ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code()) }
        catch (e: IOException)   { ApiResult.Error(e.describeNetworkError(ServerAddress.lastUsed), 0) }
        catch (e: Throwable)     { ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка") }

    /**
     * Unlike the other admin calls, this request carries no reason.
     */
    suspend fun adminAssign(txid: String, login: String): ApiResult<AdminAnswerDto> =
        try { ApiResult.Success(api.adminAssign(AdminAssignRequest(txid, login))) }
        catch (e: CancellationException) { throw e }
        catch (e: HttpException) { ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code()) }
        catch (e: IOException)   { ApiResult.Error(e.describeNetworkError(ServerAddress.lastUsed), 0) }
        catch (e: Throwable)     { ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка") }

    /**
     * The last branch passes no code, so the Error keeps the default code that ApiResult.Error
     * gives it.
     */
    suspend fun requestPasswordChange(): ApiResult<SecurityCodeResponse> =
        try { ApiResult.Success(api.requestPasswordChange()) }
        catch (e: CancellationException) { throw e }
        catch (e: HttpException) { ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code()) }
        catch (e: IOException)   { ApiResult.Error(e.describeNetworkError(ServerAddress.lastUsed), 0) }
        catch (e: Throwable)     { ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка") }

}
