package com.telbevio.companion.data

import com.google.gson.JsonParser
import com.telbevio.companion.data.api.FuturesCard
import com.telbevio.companion.data.api.FuturesChartResponse
import com.telbevio.companion.data.api.FuturesCommandRequest
import com.telbevio.companion.data.api.FuturesCommandResponse
import com.telbevio.companion.data.api.FuturesCreateRequest
import com.telbevio.companion.data.api.FuturesDetail
import com.telbevio.companion.data.api.FuturesOverview
import com.telbevio.companion.data.api.MobileApi
import java.io.IOException
import java.util.concurrent.CancellationException
import retrofit2.HttpException

class BotRepository(
    private val api: MobileApi,
) {
    suspend fun health(): ApiResult<HealthResponse> = call { api.health() }
    suspend fun version(): ApiResult<VersionResponse> = call { api.version() }

    suspend fun overview(): ApiResult<Overview> = call { api.overview() }
    suspend fun trades(limit: Int = 200): ApiResult<List<Trade>> = call { api.trades(limit) }
    suspend fun equity(limit: Int = 500): ApiResult<List<EquityPoint>> = call { api.equity(limit) }

    suspend fun risk(): ApiResult<RiskState> = call { api.risk() }
    suspend fun bots(): ApiResult<List<BotConfig>> = call {
        val wrapper = api.bots()
        wrapper.bots.map { it.toBotConfig(wrapper.active_configs) }
    }
    suspend fun runningBots(): ApiResult<List<RunningBot>> = call { api.runningBots() }
    suspend fun strategies(): ApiResult<List<String>> = call { api.strategies() }

    suspend fun botById(botId: String): ApiResult<List<BotConfig>> = call {
        api.botById(botId).configs
    }

    suspend fun getBotConfig(botId: String): ApiResult<BotConfig> = call {
        val c = api.getBotConfig(botId)
        BotConfig(
            id = c.bot_id,
            strategy = c.strategy,
            symbol = c.symbol,
            timeframe = c.timeframe,
            enabled = c.enabled,
            paramsJson = c.params.toString(),
        )
    }

    suspend fun updateBotConfig(botId: String, payload: BotConfigPayload): ApiResult<BotConfigUpdateResponse> = call {
        api.updateBotConfig(botId, payload)
    }

    suspend fun settings(): ApiResult<Settings> = call { api.settings() }
    suspend fun updateSettings(s: Settings): ApiResult<Settings> = call { api.updateSettings(s) }

    suspend fun riskAssumptions(): ApiResult<RiskAssumptions> = call { api.riskAssumptions() }
    suspend fun riskPlan(): ApiResult<RiskPlan> = call { api.riskPlan() }
    suspend fun scansLatest(): ApiResult<ScanResult> = call { api.scansLatest() }
    suspend fun scansHistory(limit: Int = 6): ApiResult<List<ScanHistoryItem>> = call { api.scansHistory(limit) }

    // Scanner override + universe list
    suspend fun runScan(mode: String? = null, symbol: String? = null): ApiResult<ScanRunResponse> =
        call { api.runScan(ScanRunRequest(mode, symbol)) }

    suspend fun scannerUniverse(): ApiResult<List<String>> = call { api.scannerUniverse() }

    // ─── FUTURES AUTO-TRADER ───────────────────────────────────────────
    suspend fun futuresOverview(): ApiResult<FuturesOverview> = call { api.futuresOverview() }
    suspend fun futuresCreate(req: FuturesCreateRequest): ApiResult<FuturesCard> = call { api.futuresCreate(req) }
    suspend fun futuresDetail(id: String): ApiResult<FuturesDetail> = call { api.futuresDetail(id) }
    suspend fun futuresChart(id: String, interval: Int): ApiResult<FuturesChartResponse> = call { api.futuresChart(id, interval) }
    suspend fun futuresCommand(id: String, req: FuturesCommandRequest): ApiResult<FuturesCommandResponse> = call { api.futuresCommand(id, req) }

    /**
     * Single guarded call.
     * IMPORTANT: rethrow CancellationException — swallowing it breaks structured concurrency.
     */
    private suspend inline fun <T> call(block: suspend () -> T): ApiResult<T> =
        try {
            ApiResult.Success(block())
        } catch (e: CancellationException) {
            // This catch must stay ahead of the Throwable catch. Coroutine cancellation arrives as
            // this same exception type, so a later position would turn it into an Error result.
            throw e
        } catch (e: HttpException) {
            // A server-supplied detail wins over the generic text for the status. The HTTP code is
            // kept so callers can branch on it.
            ApiResult.Error(extractDetail(e) ?: msgFor(e.code()), e.code())
        } catch (e: IOException) {
            // Code 0 marks a failure with no HTTP response at all.
            ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), code = 0)
        } catch (e: Throwable) {
            // The catch-all passes no code, so callers cannot tell this apart by status.
            ApiResult.Error(e.localizedMessage ?: "Неизвестная ошибка")
        }

    /**
     * Both 401 and 403 mean the same thing here: the key was refused.
     */
    private fun msgFor(code: Int): String = when (code) {
        401, 403 -> "API-ключ не принят. Настройки → проверьте ключ."
        404 -> "Сервер не нашёл данные (404)."
        500 -> "Внутренняя ошибка сервера (500)."
        0 -> "Нет соединения с сервером."
        else -> "Ошибка $code."
    }

    // Pulls "detail" or "message" from a JSON error body, else the raw body, cut to 300 chars.
    private fun extractDetail(e: HttpException): String? {
        // The error body can be read only once. A missing or unreadable body returns null, which
        // makes the caller fall back to msgFor.
        val raw = try { e.response()?.errorBody()?.string() } catch (_: Throwable) { null } ?: return null
        return try {
            // A body that is not a JSON object, such as plain text or an array, throws here. The
            // catch then returns the raw text, or null if it is blank.
            val obj = JsonParser.parseString(raw).asJsonObject
            when {
                // "detail" is checked before "message". A structured value, such as a list of
                // validation errors, is kept as its JSON text.
                obj.has("detail") -> obj.get("detail")?.let {
                    if (it.isJsonPrimitive) it.asString else it.toString()
                }
                obj.has("message") -> obj.get("message")?.let {
                    if (it.isJsonPrimitive) it.asString else it.toString()
                }
                else -> raw
            }?.take(300)
        } catch (_: Throwable) { raw.takeIf { it.isNotBlank() }?.take(300) }
    }
}
