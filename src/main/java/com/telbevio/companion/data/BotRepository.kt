/*
 * Wraps MobileApi endpoints in suspend methods that return ApiResult instead of throwing. Each
 * wrapper makes one request and rethrows coroutine cancellation. It maps HttpException to its
 * status code and a message taken first from the error body by extractDetail, then from msgFor;
 * IOException to code 0 with text from describeNetworkError; and any other Throwable to its
 * localized message. The same try/catch is written out in most methods and factored into call and
 * safeCall for a few. modelingRun alone adds control flow: it starts a job, polls it, falls back
 * to a synchronous run on 404, and cancels the job on exit. The class also implements
 * ModelingReader by delegating to its own modeling methods.
 */
package com.telbevio.companion.data

import com.google.gson.JsonParser
import com.telbevio.companion.data.api.AcceptedResponse
import com.telbevio.companion.data.api.AdminAnswerDto
import com.telbevio.companion.data.api.AdminAssignRequest
import com.telbevio.companion.data.api.AdminCreditRequest
import com.telbevio.companion.data.api.AdminDaysRequest
import com.telbevio.companion.data.api.AdminDepositDto
import com.telbevio.companion.data.api.AdminMoneyDto
import com.telbevio.companion.data.api.AdminOverviewDto
import com.telbevio.companion.data.api.AdminSuspendRequest
import com.telbevio.companion.data.api.AppVersionResponse
import com.telbevio.companion.data.api.CapitalInfoDto
import com.telbevio.companion.data.api.ChartResponseDto
import com.telbevio.companion.data.api.ChartSummaryDto
import com.telbevio.companion.data.api.ClaimRequest
import com.telbevio.companion.data.api.CommandRequest
import com.telbevio.companion.data.api.CommandResponse
import com.telbevio.companion.data.api.CommandResultDto
import com.telbevio.companion.data.api.CreatePairRequest
import com.telbevio.companion.data.api.DeviceTokenRequest
import com.telbevio.companion.data.api.DownloadLinkResponse
import com.telbevio.companion.data.api.ExchangeKeysRequest
import com.telbevio.companion.data.api.ExchangeKeysResponse
import com.telbevio.companion.data.api.ExchangesDto
import com.telbevio.companion.data.api.FuturesCard
import com.telbevio.companion.data.api.FuturesChartResponse
import com.telbevio.companion.data.api.FuturesCommandRequest
import com.telbevio.companion.data.api.FuturesCommandResponse
import com.telbevio.companion.data.api.FuturesConnectionRequest
import com.telbevio.companion.data.api.FuturesConnectionResponse
import com.telbevio.companion.data.api.FuturesCreateRequest
import com.telbevio.companion.data.api.FuturesDemoConnectionRequest
import com.telbevio.companion.data.api.FuturesDemoConnectionStatus
import com.telbevio.companion.data.api.FuturesDetail
import com.telbevio.companion.data.api.FuturesOverview
import com.telbevio.companion.data.api.HwidResetRequest
import com.telbevio.companion.data.api.MarkReadRequest
import com.telbevio.companion.data.api.MeResponse
import com.telbevio.companion.data.api.MexcEmailRequest
import com.telbevio.companion.data.api.MobileApi
import com.telbevio.companion.data.api.ModelingJob
import com.telbevio.companion.data.api.ModelingRequest
import com.telbevio.companion.data.api.ModelingResult
import com.telbevio.companion.data.api.ModelingRules
import com.telbevio.companion.data.api.ModelingSnapshot
import com.telbevio.companion.data.api.MoneyDealsDto
import com.telbevio.companion.data.api.MoneyMovementDto
import com.telbevio.companion.data.api.MoneyStateDto
import com.telbevio.companion.data.api.MonthlyReportDto
import com.telbevio.companion.data.api.NotificationItemDto
import com.telbevio.companion.data.api.NotifyPrefsDto
import com.telbevio.companion.data.api.NotifyPrefsUpdateRequest
import com.telbevio.companion.data.api.PairActionResponse
import com.telbevio.companion.data.api.PairsResponseDto
import com.telbevio.companion.data.api.PasswordChangeRequest
import com.telbevio.companion.data.api.PayLinkResponse
import com.telbevio.companion.data.api.PortfolioDto
import com.telbevio.companion.data.api.ProfileDataDto
import com.telbevio.companion.data.api.ProfileUpdateRequest
import com.telbevio.companion.data.api.ProfileUpdateResponse
import com.telbevio.companion.data.api.ReferralAnswerDto
import com.telbevio.companion.data.api.ReferralDecisionDto
import com.telbevio.companion.data.api.ReferralInfoDto
import com.telbevio.companion.data.api.ReferralRowDto
import com.telbevio.companion.data.api.RestartAfterCycleRequest
import com.telbevio.companion.data.api.RestartAfterCycleResponse
import com.telbevio.companion.data.api.SecurityCodeResponse
import com.telbevio.companion.data.api.SentRequest
import com.telbevio.companion.data.api.SessionCardDto
import com.telbevio.companion.data.api.SettingsResponseDto
import com.telbevio.companion.data.api.SettingsUpdateRequest
import com.telbevio.companion.data.api.SettingsUpdateResponse
import com.telbevio.companion.data.api.StatsResetResponse
import com.telbevio.companion.data.api.StatusResponse
import com.telbevio.companion.data.api.TabRequestDto
import com.telbevio.companion.data.api.TransferDto
import com.telbevio.companion.data.api.TransferRequest
import com.telbevio.companion.data.api.TransferStartDto
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import retrofit2.HttpException

/**
 * Тонкий репозиторий над [MobileApi]: ловит исключения и отдаёт [ApiResult]
 * с понятным русским сообщением.
 */
class BotRepository(
    private val api: MobileApi,
) : com.telbevio.companion.ui.modeling.ModelingReader {
    // ─── FUTURES AUTO-TRADER ───────────────────────────────────────────
    suspend fun futuresOverview(): ApiResult<FuturesOverview> = call { api.futuresOverview() }
    /**
     * The five futures wrappers, futuresOverview included, are the only users of call. Their error
     * mapping therefore matches the hand-written try blocks further down only as long as both
     * copies are kept in step.
     */
    suspend fun futuresCreate(req: FuturesCreateRequest): ApiResult<FuturesCard> = call { api.futuresCreate(req) }
    suspend fun futuresDetail(id: String): ApiResult<FuturesDetail> = call { api.futuresDetail(id) }
    /**
     * interval goes to the api unchecked. A value the endpoint rejects comes back as an
     * HttpException, which call maps to ApiResult.Error carrying that status code.
     */
    suspend fun futuresChart(id: String, interval: Int): ApiResult<FuturesChartResponse> = call { api.futuresChart(id, interval) }
    /**
     * id goes into the request alongside req. The response type is FuturesCommandResponse, not the
     * CommandResponse that addCapital returns, so the two command paths are read differently by
     * callers.
     */
    suspend fun futuresCommand(id: String, req: FuturesCommandRequest): ApiResult<FuturesCommandResponse> = call { api.futuresCommand(id, req) }

    /**
     * Single guarded call.
     * IMPORTANT: rethrow CancellationException — swallowing it breaks structured concurrency.
     */
    private suspend inline fun <T> call(block: suspend () -> T): ApiResult<T> =
        try {
            // block runs inside the try, so anything it throws reaches the catches below. call is
            // inline, so its body and the lambda are inlined into each caller and no function
            // object is created per request.
            ApiResult.Success(block())
        } catch (e: CancellationException) {
            // The imported CancellationException is the java.util.concurrent type, which
            // kotlinx.coroutines aliases on the JVM, so coroutine cancellation matches here. This
            // clause must stay ahead of the Throwable catch-all, or cancellation would be turned
            // into an ordinary error result.
            throw e
        } catch (e: HttpException) {
            // The status code is kept as httpCode so callers can branch on it, as modelingRun does
            // for 404. Example: a 403 with an empty body leaves extractDetail with nothing, so the
            // result is "Подписка неактивна" with code 403.
            ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code())
        } catch (e: IOException) {
            // Transport failures carry httpCode 0, which sets them apart from any real HTTP
            // status. The text comes from describeNetworkError, given the exception and
            // ServerAddress.lastUsed.
            ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), httpCode = 0)
        } catch (e: Throwable) {
            // Everything else lands here without an httpCode argument. A null localizedMessage
            // falls back to the fixed "Неизвестная ошибка".
            ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка")
        }

    // Pulls "detail" or "message" from a JSON error body, else the raw body, cut to 300 chars.
    private fun extractDetail(e: HttpException): String? {
        // The body is read in its own try, so a failure while reading yields null and hence the
        // msgFor fallback; otherwise a second exception would escape from the caller's catch
        // block. OkHttp's ResponseBody.string() consumes the stream, so the body is read exactly
        // once here.
        val raw = try { e.response()?.errorBody()?.string() } catch (_: Throwable) { null } ?: return null
        return try {
            // asJsonObject throws when the text is valid JSON but not an object, such as an array
            // or a bare string, and parseString throws on malformed text. Both cases go to the
            // final catch, which returns the raw text unless it is blank.
            val obj = JsonParser.parseString(raw).asJsonObject
            // detail wins over message when both keys exist, and an object with neither is
            // returned as its raw text. Example: {"detail":"Pair exists","message":"x"} yields
            // "Pair exists", and any result longer than 300 characters keeps only its first 300.
            when {
                obj.has("detail") -> obj.get("detail")?.let {
                    // A primitive is returned by its string value, so {"detail":42} gives "42". An
                    // array or object is returned as its JSON text rather than being flattened.
                    if (it.isJsonPrimitive) it.asString else it.toString()
                }
                obj.has("message") -> obj.get("message")?.let {
                    if (it.isJsonPrimitive) it.asString else it.toString()
                }
                else -> raw
            }?.take(300)
        } catch (_: Throwable) { raw.takeIf { it.isNotBlank() }?.take(300) }
    }

    // ── Фьючерсы: подключение ──────

    suspend fun futuresConnection(req: FuturesConnectionRequest): ApiResult<FuturesConnectionResponse> = try {
        // From here the try/catch is spelled out in each method instead of using call. Any change
        // to error mapping must therefore be repeated in every wrapper as well as in call and
        // safeCall.
        ApiResult.Success(api.futuresConnection(req))
    } catch (e: CancellationException) { throw e }
    catch (e: HttpException) { ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code()) }
    catch (e: IOException) { ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0) }
    catch (e: Throwable) { ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка") }

    // ── Демо-подключение фьючерсов: статус / сохранение / проверка ──
    suspend fun futuresDemoConnection(): ApiResult<FuturesDemoConnectionStatus> = try {
        // futuresDemoConnection, futuresDemoConnectionSave and futuresDemoConnectionCheck all
        // return FuturesDemoConnectionStatus, so a caller can render the result of any of the
        // three the same way.
        ApiResult.Success(api.futuresDemoConnection())
    } catch (e: CancellationException) { throw e }
    catch (e: HttpException) { ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code()) }
    catch (e: IOException) { ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0) }
    catch (e: Throwable) { ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка") }

    suspend fun futuresDemoConnectionSave(req: FuturesDemoConnectionRequest): ApiResult<FuturesDemoConnectionStatus> = try {
        // req is passed through with no validation here. A rejected save surfaces only as the
        // HttpException status plus whatever detail the body carries.
        ApiResult.Success(api.futuresDemoConnectionSave(req))
    } catch (e: CancellationException) { throw e }
    catch (e: HttpException) { ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code()) }
    catch (e: IOException) { ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0) }
    catch (e: Throwable) { ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка") }

    suspend fun futuresDemoConnectionCheck(): ApiResult<FuturesDemoConnectionStatus> = try {
        // Takes no arguments, so the check request carries nothing from the app beyond what the
        // api layer adds itself.
        ApiResult.Success(api.futuresDemoConnectionCheck())
    } catch (e: CancellationException) { throw e }
    catch (e: HttpException) { ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code()) }
    catch (e: IOException) { ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0) }
    catch (e: Throwable) { ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка") }

    // ── Моделирование: снимок ────────────
    suspend fun modelingSnapshot(sessionId: String): ApiResult<ModelingSnapshot> = try {
        // Also reached through the ModelingReader snapshot override below, so both paths share
        // this error mapping.
        ApiResult.Success(api.modelingSnapshot(sessionId))
    } catch (e: CancellationException) { throw e }
    catch (e: HttpException) { ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code()) }
    catch (e: IOException) { ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0) }
    catch (e: Throwable) { ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка") }

    suspend fun modelingRules(sessionId: String): ApiResult<ModelingRules> =
        try {
            // sessionId is forwarded unchanged. The rules override below calls this method with
            // its session argument.
            ApiResult.Success(api.modelingRules(sessionId))
        } catch (e: CancellationException) {
            // Cancellation must reach the coroutine machinery untouched.
            throw e
        } catch (e: HttpException) {
            ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code())
        } catch (e: IOException) {
            ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0)
        } catch (e: Throwable) {
            ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка")
        }

    // ── ModelingReader: вкладка моделирования читает через репозиторий ──
    override suspend fun snapshot(session: String): ApiResult<ModelingSnapshot> = modelingSnapshot(session)
    /**
     * The overrides only forward. snapshot and rules go to their modeling methods, and calculate
     * goes to the polling modelingRun, so a caller of calculate may wait through the whole polling
     * loop before getting a result.
     */
    override suspend fun rules(session: String): ApiResult<ModelingRules> = modelingRules(session)
    override suspend fun calculate(request: ModelingRequest): ApiResult<ModelingResult> = modelingRun(request)
    /**
     * history maps budget, rows, low and high onto chartHistory's marker parameters and leaves
     * markerAfter at its default of 0. runId is non-null on this path, although chartHistory also
     * accepts null.
     */
    override suspend fun history(
        session: String, start: Long, end: Long, runId: String, budget: Int, rows: Int, low: Double?, high: Double?,
    ): ApiResult<JsonObject> = chartHistory(
        session, start, end, runId, markerBudget = budget, markerRows = rows, markerLow = low, markerHigh = high,
    )

    // ── Modeling ─────────────────────────────────────────────────────────────
    //
    // Starts an asynchronous modeling job and polls it every 750 ms, up to 500 times, until it is
    // `ready`. The result arrives inline at `ready`.
    //
    // If starting the job answers 404, the synchronous run endpoint is called instead.
    suspend fun modelingRun(req: ModelingRequest): ApiResult<ModelingResult> {
        // Call failures become ApiResult errors; cancellation is rethrown.
        val started: ApiResult<ModelingJob> = try {
            // A failed start is kept as a value instead of returning at once, so the check below
            // can read its httpCode before deciding whether to fall back.
            ApiResult.Success(api.modelingStart(req))
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code())
        } catch (e: IOException) {
            ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0)
        } catch (e: Throwable) {
            ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка")
        }
        // Both Error branches return from modelingRun, so from here on job is always the
        // ModelingJob returned by a successful start.
        val job = when {
            started is ApiResult.Error -> {
                // Only a 404 from the start endpoint falls back; any other failure is returned as is.
                if (started.httpCode == 404) {
                    // The fallback's own success or failure is returned directly and the start
                    // error is dropped. No job id exists on this path, so the finally cleanup
                    // further down never runs for it.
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
                // Any start error other than 404, including httpCode 0 from a network failure, is
                // returned unchanged and no cleanup is attempted.
                return started
            }
            else -> (started as ApiResult.Success).data
        }

        // jobId is read before the try, so the finally block always cancels this exact job,
        // whichever path leaves the loop.
        val jobId = job.job_id
        // The finally also covers the "ready" return, so modelingCleanup runs after a successful
        // result too, not just after failures, timeouts and cancellation.
        try {
            // repeat is inline, so each return inside its lambda exits modelingRun itself, not
            // just the current iteration. The worst case is 500 polls with a 750 ms pause after
            // each, about 375 s of waiting plus the time taken by the requests.
            repeat(500) {
                // Cancellation point between polls.
                coroutineContext.ensureActive()
                val polled: ApiResult<ModelingJob> = try {
                    // A failed poll ends the run at once with that poll's error, and no single
                    // poll is retried. The job is then cancelled by the finally block.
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
                if (polled is ApiResult.Error) return polled

                val snapshot = (polled as ApiResult.Success).data
                // status is compared as an exact string. Any value other than "ready", "failed" or
                // "cancelled" is treated as still running and polled again after the delay.
                when (snapshot.status) {
                    "ready" -> {
                        // A "ready" status without a result is reported as an error rather than as
                        // an empty success, so callers never receive a null ModelingResult.
                        val res = snapshot.result
                        return if (res != null) ApiResult.Success(res)
                        else ApiResult.Error("Сервер не передал результат")
                    }
                    "failed", "cancelled" ->
                        return ApiResult.Error(snapshot.error ?: "Расчёт остановлен")
                    else -> delay(750L)   // any other status: keep waiting
                }
            }
            // Reached only when all 500 polls saw a non-terminal status. The delay after the last
            // poll has already elapsed before this error is returned.
            return ApiResult.Error(
                "Полный расчёт не завершился вовремя. История сохранена",
            )
        } finally {
            // Runs on every exit, even on cancellation, hence the NonCancellable context.
            withContext(NonCancellable) { modelingCleanup(jobId) }
        }
    }

    // Cancels the server job; [MobileApi.cancelModelingJob] bounds the request to 3 s.
    private suspend fun modelingCleanup(jobId: String) {
        // The return value of cancelModelingJob is not used. Only the request itself matters to
        // modelingRun's finally block.
        api.cancelModelingJob(jobId)
    }

    /**
     * Takes no arguments. Like the other wrappers, it reports HTTP and network failures as
     * ApiResult.Error instead of throwing, so callers check the result rather than catching.
     */
    suspend fun status(): ApiResult<StatusResponse> =
        try {
            ApiResult.Success(api.status())
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code())
        } catch (e: IOException) {
            ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0)
        } catch (e: Throwable) {
            ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка")
        }

    /**
     * Loads the chart of one session by id. charts below takes no id and returns a list of
     * ChartChartSummaryDto summaries instead.
     */
    suspend fun chart(sessionId: String): ApiResult<ChartResponseDto> =
        try {
            ApiResult.Success(api.chart(sessionId))
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code())
        } catch (e: IOException) {
            ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0)
        } catch (e: Throwable) {
            ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка")
        }

    /**
     * An empty list comes back as Success, so callers must handle an empty result separately from
     * an Error.
     */
    suspend fun charts(): ApiResult<List<ChartSummaryDto>> =
        try {
            ApiResult.Success(api.charts())
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code())
        } catch (e: IOException) {
            ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0)
        } catch (e: Throwable) {
            ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка")
        }

    /**
     * start and end are forwarded as Long values in whatever unit the api expects. Marker budget
     * and rows both default to 32, and the ModelingReader history override replaces both with its
     * own values.
     */
    suspend fun chartHistory(
        sessionId: String,
        start: Long,
        end: Long,
        runId: String? = null,
        markerAfter: Int = 0,
        markerBudget: Int = 32,
        markerRows: Int = 32,
        markerLow: Double? = null,
        markerHigh: Double? = null,
    ): ApiResult<JsonObject> =
        try {
            // The first six arguments are positional, so their order must match
            // MobileApi.chartHistory. start and end are both Long, so a swap would still compile.
            ApiResult.Success(
                api.chartHistory(
                    sessionId,
                    start,
                    end,
                    runId,
                    markerAfter,
                    markerBudget,
                    markerRows = markerRows,
                    markerLow = markerLow,
                    markerHigh = markerHigh,
                ),
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code())
        } catch (e: IOException) {
            ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0)
        } catch (e: Throwable) {
            ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка")
        }

    /**
     * Takes the same window and runId as chartHistory, but uses afterTime and afterKey instead of
     * the marker budget and row parameters; both are forwarded as given.
     */
    suspend fun historyMarkers(
        sessionId: String,
        start: Long,
        end: Long,
        runId: String?,
        afterTime: Long = 0L,
        afterKey: String = "",
    ): ApiResult<JsonObject> =
        try {
            // All six arguments are positional here. Reordering MobileApi.historyMarkers'
            // parameters would silently swap start and end, or runId and afterKey, wherever the
            // types match.
            ApiResult.Success(
                api.historyMarkers(
                    sessionId,
                    start,
                    end,
                    runId,
                    afterTime,
                    afterKey,
                ),
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code())
        } catch (e: IOException) {
            ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0)
        } catch (e: Throwable) {
            ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка")
        }

    // ---- Пары ----

    suspend fun createPair(
        pair: String,
        exchange: String? = null,
    ): ApiResult<PairActionResponse> = try {
        // Example: createPair(p, "mexc") and createPair(p) build the same request with exchange
        // null, while any other exchange string is sent unchanged.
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
        ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code())
    } catch (e: IOException) {
        ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0)
    } catch (e: Throwable) {
        ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка")
    }

    /**
     * Keyed by the session id, not by the pair string that createPair takes, so a caller needs the
     * session id from an earlier response or listing.
     */
    suspend fun closePair(sessionId: String): ApiResult<PairActionResponse> = try {
        ApiResult.Success(api.closePair(sessionId))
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
        // sessionId and to are placed positionally into TransferRequest in that order. Both are
        // String, so the compiler would not catch a swap.
        ApiResult.Success(api.transfer(TransferRequest(sessionId, to)))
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
        // Returns the list of TransferDto records, a different type from the TransferStartDto that
        // transfer returns when it starts one.
        ApiResult.Success(api.transfers())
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
        // Takes no arguments and returns MeResponse as delivered, with no caching in this class.
        ApiResult.Success(api.me())
    } catch (e: CancellationException) {
        throw e
    } catch (e: HttpException) {
        ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code())
    } catch (e: IOException) {
        ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0)
    } catch (e: Throwable) {
        ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка")
    }

    suspend fun tabRequests(): ApiResult<List<TabRequestDto>> = try {
        // Same inline try/catch as the other wrappers, in compact form; an empty list is a
        // Success.
        ApiResult.Success(api.tabRequests())
    } catch (e: CancellationException) { throw e }
    catch (e: HttpException) { ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code()) }
    catch (e: IOException) { ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0) }
    catch (e: Throwable) { ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка") }

    suspend fun pairs(exchange: String? = null): ApiResult<PairsResponseDto> {
        val ex = if (exchange == "mexc") null else exchange  // "mexc" is requested without an exchange filter
        return try {
            // Same rule as createPair. Both pairs("mexc") and pairs() end up calling
            // api.pairs(null), and any other value is sent as is.
            ApiResult.Success(api.pairs(ex))
        } catch (e: CancellationException) { throw e }
        catch (e: HttpException) { ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code()) }
        catch (e: IOException) { ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0) }
        catch (e: Throwable) { ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка") }
    }

    suspend fun exchanges(): ApiResult<ExchangesDto> = try {
        // Returns ExchangesDto unchanged; no filtering or mapping is applied here.
        ApiResult.Success(api.exchanges())
    } catch (e: CancellationException) { throw e }
    catch (e: HttpException) { ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code()) }
    catch (e: IOException) { ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0) }
    catch (e: Throwable) { ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка") }

    /**
     * A null passphrase is sent as an empty one.
     */
    suspend fun saveExchangeKeys(
        exchange: String,
        key: String,
        secret: String,
        passphrase: String?,
    ): ApiResult<ExchangeKeysResponse> = try {
        // exchange, key and secret go positionally into ExchangeKeysRequest. key and secret are
        // both String, so their order is not checked by the compiler.
        ApiResult.Success(api.saveExchangeKeys(ExchangeKeysRequest(exchange, key, secret, passphrase.orEmpty())))
    } catch (e: CancellationException) { throw e }
    catch (e: HttpException) { ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code()) }
    catch (e: IOException) { ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0) }
    catch (e: Throwable) { ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка") }

    suspend fun recheckExchangeKeys(exchange: String): ApiResult<ExchangeKeysResponse> = try {
        // Returns the same ExchangeKeysResponse type as saveExchangeKeys, so both results can be
        // shown through one code path.
        ApiResult.Success(api.recheckExchangeKeys(exchange))
    } catch (e: CancellationException) { throw e }
    catch (e: HttpException) { ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code()) }
    catch (e: IOException) { ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0) }
    catch (e: Throwable) { ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка") }

    suspend fun deleteExchangeKeys(exchange: String): ApiResult<Map<String, Boolean>> =
        try {
            // The result is a raw Map of String to Boolean rather than a DTO, so callers read its
            // keys directly.
            ApiResult.Success(api.deleteExchangeKeys(exchange))
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code())
        } catch (e: IOException) {
            ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0)
        } catch (e: Throwable) {
            ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка")
        }

    suspend fun notifyPrefs(): ApiResult<NotifyPrefsDto> =
        try {
            // Reads the notification preferences; saveNotifyPrefs returns the same NotifyPrefsDto
            // type.
            ApiResult.Success(api.notifyPrefs())
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code())
        } catch (e: IOException) {
            ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0)
        } catch (e: Throwable) {
            ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка")
        }

    suspend fun saveNotifyPrefs(req: NotifyPrefsUpdateRequest): ApiResult<NotifyPrefsDto> =
        try {
            // The update answers with a full NotifyPrefsDto, the same type notifyPrefs returns, so
            // the saved state is available without a second fetch.
            ApiResult.Success(api.saveNotifyPrefs(req))
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code())
        } catch (e: IOException) {
            ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0)
        } catch (e: Throwable) {
            ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка")
        }

    suspend fun resetStats(): ApiResult<StatsResetResponse> =
        try {
            // No arguments are sent with this request.
            ApiResult.Success(api.resetStats())
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code())
        } catch (e: IOException) {
            ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0)
        } catch (e: Throwable) {
            ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка")
        }

    suspend fun setRestartAfterCycle(pair: String, armed: Boolean): ApiResult<RestartAfterCycleResponse> =
        try {
            // The request is keyed by the pair string, not by a session id. pair and armed are
            // placed into RestartAfterCycleRequest in that order.
            ApiResult.Success(api.setRestartAfterCycle(RestartAfterCycleRequest(pair, armed)))
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code())
        } catch (e: IOException) {
            ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0)
        } catch (e: Throwable) {
            ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка")
        }

    suspend fun settings(sessionId: String): ApiResult<SettingsResponseDto> = try {
        // Reads the settings of one session. updateSettings below writes back under the same
        // session id string.
        ApiResult.Success(api.settings(sessionId))
    } catch (e: CancellationException) {
        throw e
    } catch (e: HttpException) {
        ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code())
    } catch (e: IOException) {
        ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0)
    } catch (e: Throwable) {
        ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка")
    }

    suspend fun updateSettings(sessionId: String, config: Map<String, JsonElement>): ApiResult<SettingsUpdateResponse> = try {
        // config maps keys to kotlinx.serialization JsonElement values, so each key may carry any
        // JSON shape. It is wrapped with sessionId into SettingsUpdateRequest without checks here.
        ApiResult.Success(api.updateSettings(SettingsUpdateRequest(sessionId, config)))
    } catch (e: CancellationException) {
        throw e
    } catch (e: HttpException) {
        ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code())
    } catch (e: IOException) {
        ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0)
    } catch (e: Throwable) {
        ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка")
    }

    suspend fun sessions(): ApiResult<List<SessionCardDto>> = try {
        // Returns the list of SessionCardDto; an empty list is a Success, not an Error.
        ApiResult.Success(api.sessions())
    } catch (e: CancellationException) {
        throw e
    } catch (e: HttpException) {
        ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code())
    } catch (e: IOException) {
        ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0)
    } catch (e: Throwable) {
        ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка")
    }

    suspend fun portfolio(window: String = "7d"): ApiResult<PortfolioDto> = try {
        // window defaults to the string "7d" and is forwarded without any validation.
        ApiResult.Success(api.portfolio(window))
    } catch (e: CancellationException) {
        throw e
    } catch (e: HttpException) {
        ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code())
    } catch (e: IOException) {
        ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0)
    } catch (e: Throwable) {
        ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка")
    }

    suspend fun notifications(type: String? = null, pair: String? = null, limit: Int = 60): ApiResult<List<NotificationItemDto>> = try {
        // Arguments are passed by name, so their order here differs from MobileApi.notifications.
        // limit defaults to 60, and a null type or pair is forwarded as null.
        ApiResult.Success(api.notifications(limit = limit, type = type, pair = pair))
    } catch (e: CancellationException) {
        throw e
    } catch (e: HttpException) {
        ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code())
    } catch (e: IOException) {
        ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0)
    } catch (e: Throwable) {
        ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка")
    }

    suspend fun markRead(ids: List<Int>): ApiResult<Unit> = try {
        // The api response is discarded. Success is reported as Unit as soon as the call returns
        // without throwing.
        api.markRead(MarkReadRequest(ids = ids))
        ApiResult.Success(Unit)
    } catch (ce: CancellationException) {
        throw ce
    } catch (e: HttpException) {
        ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code())
    } catch (e: IOException) {
        ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0)
    } catch (e: Throwable) {
        ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка")
    }

    suspend fun profile(): ApiResult<ProfileDataDto> = try {
        // Reads ProfileDataDto. updateProfile below sends changes and receives a
        // ProfileUpdateResponse instead.
        ApiResult.Success(api.profile())
    } catch (ce: CancellationException) {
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
        // req is passed through unchanged; the result type differs from what profile returns.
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
        // email is wrapped into the mexc_email field; no format check happens here.
        ApiResult.Success(api.setMexcEmail(MexcEmailRequest(mexc_email = email)))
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
        // Returns MoneyStateDto unchanged; billingDeals and billingMovements read other views of
        // the same area.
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

    /**
     * Money deals for [year]-[month].
     */
    suspend fun billingDeals(year: Int, month: Int): ApiResult<MoneyDealsDto> {
        return try {
            // This method and the ones down to monthlyReport name
            // kotlinx.coroutines.CancellationException, retrofit2.HttpException and
            // java.io.IOException in full. On the JVM the first is an alias of the imported
            // java.util.concurrent type, so these catches behave exactly as elsewhere.
            ApiResult.Success(api.billingDeals(year = year, month = month))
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
     * Capital info for the session [sessionId].
     */
    suspend fun capitalInfo(sessionId: String): ApiResult<CapitalInfoDto> {
        return try {
            // Read counterpart to addCapital; both are keyed by the same sessionId string.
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
            // The command name is the fixed string "ADD_CAPITAL", and amount is the third
            // CommandRequest argument, which sendCommand leaves out. The full CommandResponse is
            // returned, whereas sendCommand keeps only command_id.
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
            // id has the Int type that sendCommand returns as command_id, so the two calls can be
            // chained: send the command, then fetch its result by that id.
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
            // year and month are passed by name, so their order in MobileApi.monthlyReport does
            // not matter here.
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

    // ---- billing ----
    suspend fun billingMovements(): ApiResult<List<MoneyMovementDto>> = try {
        // Returns the list of MoneyMovementDto; an empty list is a Success.
        ApiResult.Success(api.billingMovements())
    } catch (e: CancellationException) {
        throw e
    } catch (e: HttpException) {
        ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code())
    } catch (e: IOException) {
        ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0)
    } catch (e: Throwable) {
        ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка")
    }

    suspend fun billingClaim(txid: String): ApiResult<AcceptedResponse> = try {
        // txid is the only field placed into ClaimRequest.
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
        // amount is a Double wrapped in SentRequest, with no rounding or sign check applied here.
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
        // Returns the AdminMoneyDto; any 403 is mapped by the shared HttpException handling like
        // every other status.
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
        // Returns the list of AdminDepositDto; txid values used by adminAssign are passed
        // separately by the caller.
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

    /**
     * A null reason becomes an empty string here, as it does in adminCredit.
     */
    suspend fun adminDays(login: String, days: Int, reason: String?): ApiResult<AdminAnswerDto> =
        try { ApiResult.Success(api.adminDays(AdminDaysRequest(login, days, reason.orEmpty()))) }
        catch (e: CancellationException) { throw e }
        catch (e: HttpException) { ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code()) }
        catch (e: IOException)   { ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0) }
        catch (e: Throwable)     { ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка") }

    /**
     * amount is passed as given with no sign check, and a null reason is sent as an empty string.
     */
    suspend fun adminCredit(login: String, amount: Double, reason: String?): ApiResult<AdminAnswerDto> =
        try { ApiResult.Success(api.adminCredit(AdminCreditRequest(login, amount, reason.orEmpty()))) }
        catch (e: CancellationException) { throw e }
        catch (e: HttpException) { ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code()) }
        catch (e: IOException)   { ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0) }
        catch (e: Throwable)     { ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка") }

    /**
     * Unlike adminDays and adminCredit, reason is passed as is, so a null reason reaches
     * AdminSuspendRequest as null.
     */
    suspend fun adminSuspend(login: String, suspend: Boolean, reason: String?): ApiResult<AdminAnswerDto> =
        try { ApiResult.Success(api.adminSuspend(AdminSuspendRequest(login, suspend, reason))) }
        catch (e: CancellationException) { throw e }
        catch (e: HttpException) { ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code()) }
        catch (e: IOException)   { ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0) }
        catch (e: Throwable)     { ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка") }

    /**
     * txid goes first and login second. Both are String, so their order is not checked by the
     * compiler.
     */
    suspend fun adminAssign(txid: String, login: String): ApiResult<AdminAnswerDto> =
        try { ApiResult.Success(api.adminAssign(AdminAssignRequest(txid, login))) }
        catch (e: CancellationException) { throw e }
        catch (e: HttpException) { ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code()) }
        catch (e: IOException)   { ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0) }
        catch (e: Throwable)     { ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка") }

    /**
     * First half of a two-step exchange. It sends nothing, and confirmPasswordChange then sends
     * the code together with the new password.
     */
    suspend fun requestPasswordChange(): ApiResult<SecurityCodeResponse> =
        try { ApiResult.Success(api.requestPasswordChange()) }
        catch (e: CancellationException) { throw e }
        catch (e: HttpException) { ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code()) }
        catch (e: IOException)   { ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0) }
        catch (e: Throwable)     { ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка") }

    suspend fun confirmPasswordChange(code: String, newPassword: String): ApiResult<SecurityCodeResponse> =
        try {
            // newPassword goes into the new_password field by name; both steps return
            // SecurityCodeResponse.
            ApiResult.Success(
                api.confirmPasswordChange(PasswordChangeRequest(code = code, new_password = newPassword))
            )
        } catch (e: CancellationException) {
            // отмену корутины не превращаем в ошибку
            throw e
        } catch (e: HttpException) {
            ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code())
        } catch (e: IOException) {
            ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0)
        } catch (e: Throwable) {
            ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка")
        }

    suspend fun requestHwidReset(): ApiResult<SecurityCodeResponse> =
        try {
            // First half of the HWID reset pair; it takes no input, like requestPasswordChange.
            ApiResult.Success(api.requestHwidReset())
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code())
        } catch (e: IOException) {
            ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0)
        } catch (e: Throwable) {
            ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка")
        }

    suspend fun confirmHwidReset(code: String): ApiResult<SecurityCodeResponse> =
        try {
            // code is the only field of HwidResetRequest, sent by name.
            ApiResult.Success(api.confirmHwidReset(HwidResetRequest(code = code)))
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code())
        } catch (e: IOException) {
            ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0)
        } catch (e: Throwable) {
            ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка")
        }

    suspend fun sendCommand(command: String, sessionId: String? = null): ApiResult<Int> =
        try {
            // Only command_id is kept from the response. sessionId defaults to null for commands
            // that are not tied to a session.
            ApiResult.Success(api.command(CommandRequest(command, sessionId)).command_id)
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code())
        } catch (e: IOException) {
            ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0)
        } catch (e: Throwable) {
            ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка")
        }

    /** Запросить ссылку на скачивание. */
    suspend fun downloadLink(): ApiResult<DownloadLinkResponse> =
        try {
            // Returns DownloadLinkResponse unchanged.
            ApiResult.Success(api.downloadLink())
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code())
        } catch (e: IOException) {
            ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0)
        } catch (e: Throwable) {
            ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка")
        }

    suspend fun payLink(): ApiResult<PayLinkResponse> = try {
        // payLink and the methods after it pass message and httpCode by name; the mapping is the
        // same as in the other wrappers.
        ApiResult.Success(api.payLink())
    } catch (e: CancellationException) {
        throw e
    } catch (e: HttpException) {
        ApiResult.Error(message = extractDetail(e) ?: msgFor(e.code()), httpCode = e.code())
    } catch (e: IOException) {
        ApiResult.Error(message = describeNetworkError(e, ServerAddress.lastUsed), httpCode = 0)
    } catch (e: Throwable) {
        ApiResult.Error(message = e.localizedMessage ?: "Неизвестная ошибка")
    }

    suspend fun adminOverview(): ApiResult<AdminOverviewDto> = try {
        // Returns the AdminOverviewDto unchanged.
        ApiResult.Success(api.adminOverview())
    } catch (e: CancellationException) {
        throw e
    } catch (e: HttpException) {
        ApiResult.Error(message = extractDetail(e) ?: msgFor(e.code()), httpCode = e.code())
    } catch (e: IOException) {
        ApiResult.Error(message = describeNetworkError(e, ServerAddress.lastUsed), httpCode = 0)
    } catch (e: Throwable) {
        ApiResult.Error(message = e.localizedMessage ?: "Неизвестная ошибка")
    }

    /** Информация о версии приложения. */
    suspend fun appVersion(): ApiResult<AppVersionResponse> = try {
        // appVersion and latestApp return the same AppVersionResponse type from different api
        // calls, so callers can compare the two values directly.
        ApiResult.Success(api.appVersion())
    } catch (e: CancellationException) {
        throw e
    } catch (e: HttpException) {
        ApiResult.Error(message = extractDetail(e) ?: msgFor(e.code()), httpCode = e.code())
    } catch (e: IOException) {
        ApiResult.Error(message = describeNetworkError(e, ServerAddress.lastUsed), httpCode = 0)
    } catch (e: Throwable) {
        ApiResult.Error(message = e.localizedMessage ?: "Неизвестная ошибка")
    }

    /** Последняя версия приложения. */
    suspend fun latestApp(): ApiResult<AppVersionResponse> = try {
        ApiResult.Success(api.latestApp())
    } catch (e: CancellationException) {
        throw e
    } catch (e: HttpException) {
        ApiResult.Error(message = extractDetail(e) ?: msgFor(e.code()), httpCode = e.code())
    } catch (e: IOException) {
        ApiResult.Error(message = describeNetworkError(e, ServerAddress.lastUsed), httpCode = 0)
    } catch (e: Throwable) {
        ApiResult.Error(message = e.localizedMessage ?: "Неизвестная ошибка")
    }

    /** Данные реферальной программы. */
    suspend fun referral(): ApiResult<ReferralInfoDto> = try {
        // Returns ReferralInfoDto; referralClaim below returns a ReferralAnswerDto instead.
        ApiResult.Success(api.referral())
    } catch (e: CancellationException) {
        throw e
    } catch (e: HttpException) {
        ApiResult.Error(message = extractDetail(e) ?: msgFor(e.code()), httpCode = e.code())
    } catch (e: IOException) {
        ApiResult.Error(message = describeNetworkError(e, ServerAddress.lastUsed), httpCode = 0)
    } catch (e: Throwable) {
        ApiResult.Error(message = e.localizedMessage ?: "Неизвестная ошибка")
    }

    /**
     * referralClaim and the three methods after it use safeCall instead of an inline try block.
     */
    suspend fun referralClaim(): ApiResult<ReferralAnswerDto> =
        safeCall { api.referralClaim() }

    suspend fun adminReferrals(): ApiResult<List<ReferralRowDto>> =
        safeCall { api.adminReferrals() }

    /**
     * login and approve are set by name in ReferralDecisionDto, so their order in that class does
     * not matter here.
     */
    suspend fun adminReferralDecide(login: String, approve: Boolean): ApiResult<ReferralAnswerDto> =
        safeCall {
            api.adminReferralDecide(ReferralDecisionDto(login = login, approve = approve))
        }

    /** Register the FCM token of this device. */
    suspend fun registerDeviceToken(fcmToken: String): ApiResult<Unit> =
        safeCall { api.registerDeviceToken(DeviceTokenRequest(fcm_token = fcmToken)) }

    /** Run a request; turn HTTP / network errors into [ApiResult.Error] */
    @Suppress("TooGenericExceptionCaught")
    private inline fun <T> safeCall(block: () -> T): ApiResult<T> =
        try {
            // block is not marked suspend, yet the callers pass suspend api calls. This compiles
            // only because the lambda is inlined into a suspend caller, so removing inline would
            // break all four callers.
            ApiResult.Success(block())
        } catch (e: CancellationException) {
            // Kept ahead of the Throwable catch for the same reason as in call, so that
            // cancellation is never turned into an error result.
            throw e
        } catch (e: HttpException) {
            ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code())
        } catch (e: IOException) {
            // Network/transport problem
            ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), 0)
        } catch (e: Throwable) {
            // Any other Throwable becomes an Error without an httpCode argument.
            ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка")
        }

    /**
     * Used only when the error body yields nothing. 401 and 403 get their own texts, and the four
     * codes 500, 502, 503 and 504 share one. Any other code, for example 501 or 429, becomes
     * "Ошибка 501" or "Ошибка 429".
     */
    private fun msgFor(code: Int) = when (code) {
        401 -> "Сессия истекла — войди заново"
        403 -> "Подписка неактивна"
        500, 502, 503, 504 -> "Сервер недоступен"
        else -> "Ошибка $code"
    }
}
