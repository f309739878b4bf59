package com.telbevio.companion.data

import com.telbevio.companion.data.api.MobileApi
import com.telbevio.companion.data.api.ModelingJob
import com.telbevio.companion.data.api.ModelingRequest
import com.telbevio.companion.data.api.ModelingResult
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import retrofit2.HttpException

class BotRepository(
    private val api: MobileApi,          // Retrofit stub
) {

    // ── Modeling ─────────────────────────────────────────────────────────────
    //
    // Starts an asynchronous modeling job and polls it every 750 ms, up to 500 times, until it is
    // `ready`. The result arrives inline at `ready`.
    //
    // If starting the job answers 404, the synchronous run endpoint is called instead.
    suspend fun modelingRun(req: ModelingRequest): ApiResult<ModelingResult> {
        // Call failures become ApiResult errors; cancellation is rethrown.
        val started: ApiResult<ModelingJob> = try {
            ApiResult.Success(api.modelingStart(req))
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code())
        } catch (e: IOException) {
            // Network failures carry code 0, so they never trigger the 404 fallback.
            ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0)
        } catch (e: Throwable) {
            ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка")
        }
        val job = when {
            started is ApiResult.Error -> {
                // Only a 404 from the start endpoint falls back; any other failure is returned as is.
                if (started.httpCode == 404) {
                    // The fallback returns before the try/finally below, so modelingCleanup never
                    // runs for it; there is no job id to clean up.
                    return try {
                        ApiResult.Success(api.modelingRun(req))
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
                return started
            }
            else -> (started as ApiResult.Success).data
        }

        val jobId = job.job_id
        try {
            // At most 500 × 750 ms = 375 s of delay, plus request time; the first poll follows the
            // start with no delay.
            repeat(500) {
                // Cancellation point between polls.
                coroutineContext.ensureActive()
                val polled: ApiResult<ModelingJob> = try {
                    ApiResult.Success(api.modelingJob(jobId))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: HttpException) {
                    ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code())
                } catch (e: IOException) {
                    ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0)
                } catch (e: Throwable) {
                    ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка")
                }
                // A single failed poll ends the run with no retry; the finally block still cleans
                // up the job.
                if (polled is ApiResult.Error) return polled

                val snapshot = (polled as ApiResult.Success).data
                when (snapshot.status) {
                    "ready" -> {
                        val res = snapshot.result
                        return if (res != null) ApiResult.Success(res)
                        else ApiResult.Error("Сервер не передал результат")
                    }
                    "failed", "cancelled" ->
                        return ApiResult.Error(snapshot.error ?: "Расчёт остановлен")
                    else -> delay(750L)   // any other status: keep waiting
                }
            }
            // Reached only when all 500 polls saw a status other than ready, failed or cancelled.
            return ApiResult.Error(
                "Полный расчёт не завершился вовремя. История сохранена",
            )
        } finally {
            // Runs on every exit, even on cancellation, hence the NonCancellable context.
            withContext(NonCancellable) { modelingCleanup(jobId) }
        }
    }

}
