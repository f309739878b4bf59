package com.telbevio.companion.data

import com.telbevio.companion.data.api.MobileApi
import com.telbevio.companion.data.api.ModelingRules
import java.io.IOException
import java.util.concurrent.CancellationException
import retrofit2.HttpException

/**
 * Тонкий репозиторий над [MobileApi]: ловит исключения и отдаёт [ApiResult]
 * с понятным русским сообщением.
 */
class BotRepository(private val api: MobileApi) {

    suspend fun modelingRules(sessionId: String): ApiResult<ModelingRules> =
        try {
            ApiResult.Success(api.modelingRules(sessionId))
        } catch (e: CancellationException) {
            // Cancellation must reach the coroutine machinery untouched.
            throw e
        } catch (e: HttpException) {
            // A detail extracted from the response wins; otherwise the message is chosen by status
            // code.
            ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code())
        } catch (e: IOException) {
            // Code 0 marks a transport failure with no HTTP status; the message also uses the last
            // server address used.
            ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0)
        } catch (e: Throwable) {
            ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка")
        }

}
