/*
 * Describes the app's mobile HTTP backend to Retrofit, which builds the implementation at runtime
 * from these annotations. Each suspend method becomes one request under the relative path
 * api/mobile, resolved against the client's base URL. @Path arguments are substituted into the
 * URL, @Query arguments are appended as parameters, and @Body objects are serialized as the
 * request body. Because the methods return body types rather than a Response wrapper, a
 * non-success status or a decode failure is thrown from the suspended call instead of coming back
 * as a value. The interface keeps no state of its own, so each call stands alone.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.json.JsonObject
import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface MobileApi {
    @POST("api/mobile/login")
    suspend fun login(@Body req: LoginRequest): LoginResponse

    @POST("api/mobile/register")
    suspend fun register(@Body req: RegisterRequest): RegisterResponse

    /**
     * Sends a POST with no body; the reply is decoded as a plain map of string keys to booleans
     * rather than a dedicated type.
     */
    @POST("api/mobile/logout")
    suspend fun logout(): Map<String, Boolean>

    @GET("api/mobile/me")
    suspend fun me(): MeResponse

    @GET("api/mobile/status")
    suspend fun status(): StatusResponse

    @GET("api/mobile/sessions")
    suspend fun sessions(): List<SessionCardDto>

    @GET("api/mobile/charts")
    suspend fun charts(): List<ChartSummaryDto>

    /**
     * Takes the same session_id as chart but also a login, addressing another account's data.
     * Unlike chart it sends no marker parameters.
     */
    @GET("api/mobile/admin/chart")
    suspend fun adminChart(
        @Query("login") login: String,
        @Query("session_id") sessionId: String,
    ): ChartResponseDto

    @GET("api/mobile/app_version")
    suspend fun appVersion(): AppVersionResponse

    @GET("api/mobile/latest_app")
    suspend fun latestApp(): AppVersionResponse

    @GET("api/mobile/download_link")
    suspend fun downloadLink(): DownloadLinkResponse

    @POST("api/mobile/pay_link")
    suspend fun payLink(): PayLinkResponse

    @POST("api/mobile/crash_report")
    suspend fun crashReport(@Body req: CrashReportRequest): AcceptedResponse

    /**
     * Retrofit leaves a query parameter out when its value is null, so calling with no argument
     * sends no exchange parameter at all.
     */
    @GET("api/mobile/pairs")
    suspend fun pairs(
        @Query("exchange") exchange: String? = null,
    ): PairsResponseDto

    /**
     * The same sessions path is used for creation with POST and a body, and for closing here with
     * DELETE and the id in the path. Both calls decode into PairActionResponse.
     */
    @DELETE("api/mobile/sessions/{sessionId}")
    suspend fun closePair(
        @Path("sessionId") sessionId: String,
    ): PairActionResponse

    @POST("api/mobile/sessions")
    suspend fun createPair(
        @Body req: CreatePairRequest,
    ): PairActionResponse

    @POST("api/mobile/command")
    suspend fun command(
        @Body req: CommandRequest,
    ): CommandResponse

    /**
     * The command id is an Int. It is passed as a query parameter, so the result can be fetched
     * separately from the command call that issued it.
     */
    @GET("api/mobile/command_result")
    suspend fun commandResult(
        @Query("command_id") commandId: Int,
    ): CommandResultDto

    /**
     * Kotlin fills in default arguments before Retrofit builds the request. A call that omits them
     * therefore still sends marker_budget=32 and marker_mode=points.
     */
    @GET("api/mobile/chart")
    suspend fun chart(
        @Query("session_id") sessionId: String,
        @Query("marker_budget") markerBudget: Int = 32,
        @Query("marker_mode") markerMode: String = "points",
    ): ChartResponseDto

    /**
     * Returns a raw JsonObject instead of a typed DTO, so callers must read the fields themselves.
     * run_id, marker_low and marker_high are left out of the URL when null. marker_after=0 and
     * marker_rows=32 are always sent unless overridden.
     */
    @GET("api/mobile/history")
    suspend fun chartHistory(
        @Query("session_id") sessionId: String,
        @Query("start") start: Long,
        @Query("end") end: Long,
        @Query("run_id") runId: String? = null,
        @Query("marker_after") markerAfter: Int = 0,
        @Query("marker_budget") markerBudget: Int = 32,
        @Query("marker_mode") markerMode: String = "points",
        @Query("marker_rows") markerRows: Int = 32,
        @Query("marker_low") markerLow: Double? = null,
        @Query("marker_high") markerHigh: Double? = null,
    ): JsonObject

    /**
     * Also returns an untyped JsonObject. after_time and after_key default to 0 and an empty value
     * and are sent on every call. include_details is sent as a boolean query parameter, true
     * unless the caller passes false.
     */
    @GET("api/mobile/history/markers")
    suspend fun historyMarkers(
        @Query("session_id") sessionId: String,
        @Query("start") start: Long,
        @Query("end") end: Long,
        @Query("run_id") runId: String? = null,
        @Query("after_time") afterTime: Long = 0,
        @Query("after_key") afterKey: String = "",
        @Query("include_details") includeDetails: Boolean = true,
    ): JsonObject

    /**
     * The window defaults to 7d, and adminPortfolio uses the same default, so both report the same
     * period unless a caller passes another.
     */
    @GET("api/mobile/portfolio")
    suspend fun portfolio(
        @Query("window") window: String = "7d",
    ): PortfolioDto

    @GET("api/mobile/admin/portfolio")
    suspend fun adminPortfolio(
        @Query("login") login: String,
        @Query("window") window: String = "7d",
    ): PortfolioDto

    @GET("api/mobile/billing")
    suspend fun billing(): MoneyStateDto

    @GET("api/mobile/exchanges")
    suspend fun exchanges(): ExchangesDto

    @POST("api/mobile/exchange_keys")
    suspend fun saveExchangeKeys(
        @Body req: ExchangeKeysRequest,
    ): ExchangeKeysResponse

    /**
     * A POST with only the exchange in the path and no body. It decodes into the same
     * ExchangeKeysResponse as saveExchangeKeys.
     */
    @POST("api/mobile/exchange_keys/{exchange}/check")
    suspend fun recheckExchangeKeys(
        @Path("exchange") exchange: String,
    ): ExchangeKeysResponse

    @DELETE("api/mobile/exchange_keys/{exchange}")
    suspend fun deleteExchangeKeys(
        @Path("exchange") exchange: String,
    ): Map<String, Boolean>

    @GET("api/mobile/admin/billing")
    suspend fun adminBilling(): AdminMoneyDto

    @GET("api/mobile/admin/billing/deposits")
    suspend fun adminDeposits(): List<AdminDepositDto>

    @POST("api/mobile/transfer")
    suspend fun transfer(
        @Body req: TransferRequest,
    ): TransferStartDto

    @GET("api/mobile/transfers")
    suspend fun transfers(): List<TransferDto>

    /**
     * year and month are sent as separate integer parameters. billingDeals uses the same pair.
     */
    @GET("api/mobile/report")
    suspend fun monthlyReport(
        @Query("year") year: Int,
        @Query("month") month: Int,
    ): MonthlyReportDto

    @GET("api/mobile/referral")
    suspend fun referral(): ReferralInfoDto

    @POST("api/mobile/referral/claim")
    suspend fun referralClaim(): ReferralAnswerDto

    @POST("api/mobile/stats_reset")
    suspend fun resetStats(): StatsResetResponse

    @GET("api/mobile/capital_info")
    suspend fun capitalInfo(
        @Query("session_id") sessionId: String,
    ): CapitalInfoDto

    @GET("api/mobile/admin/overview")
    suspend fun adminOverview(): AdminOverviewDto

    /**
     * Registering and unregistering both send the same DeviceTokenRequest body and differ only in
     * path.
     */
    @POST("api/mobile/register_device_token")
    suspend fun registerDeviceToken(
        @Body req: DeviceTokenRequest,
    ): Map<String, Boolean>

    @POST("api/mobile/unregister_device_token")
    suspend fun unregisterDeviceToken(
        @Body req: DeviceTokenRequest,
    ): Map<String, Boolean>

    @POST("api/mobile/settings")
    suspend fun updateSettings(
        @Body req: SettingsUpdateRequest,
    ): SettingsUpdateResponse

    @GET("api/mobile/settings")
    suspend fun settings(
        @Query("session_id") sessionId: String,
    ): SettingsResponseDto

    @POST("api/mobile/restart_after_cycle")
    suspend fun setRestartAfterCycle(
        @Body req: RestartAfterCycleRequest,
    ): RestartAfterCycleResponse

    @GET("api/mobile/profile")
    suspend fun profile(): ProfileDataDto

    @POST("api/mobile/profile")
    suspend fun updateProfile(
        @Body req: ProfileUpdateRequest,
    ): ProfileUpdateResponse

    @POST("api/mobile/profile/mexc_email")
    suspend fun setMexcEmail(
        @Body req: MexcEmailRequest,
    ): AcceptedResponse

    @GET("api/mobile/tab_requests")
    suspend fun tabRequests(): List<TabRequestDto>

    @POST("api/mobile/password/request")
    suspend fun requestPasswordChange(): SecurityCodeResponse

    @POST("api/mobile/password/confirm")
    suspend fun confirmPasswordChange(
        @Body req: PasswordChangeRequest,
    ): SecurityCodeResponse

    @POST("api/mobile/hwid/request")
    suspend fun requestHwidReset(): SecurityCodeResponse

    @POST("api/mobile/hwid/confirm")
    suspend fun confirmHwidReset(
        @Body req: HwidResetRequest,
    ): SecurityCodeResponse

    @GET("api/mobile/notify_prefs")
    suspend fun notifyPrefs(): NotifyPrefsDto

    @POST("api/mobile/notify_prefs")
    suspend fun saveNotifyPrefs(
        @Body req: NotifyPrefsUpdateRequest,
    ): NotifyPrefsDto

    /**
     * Sends limit=50 unless overridden. before_id, type and pair are added only when non-null, so
     * a first call with no arguments applies no filters.
     */
    @GET("api/mobile/notifications")
    suspend fun notifications(
        @Query("limit") limit: Int = 50,
        @Query("before_id") beforeId: Int? = null,
        @Query("type") type: String? = null,
        @Query("pair") pair: String? = null,
    ): List<NotificationItemDto>

    /**
     * The reply is decoded as a map of string keys to integers, not as a typed response.
     */
    @POST("api/mobile/mark_read")
    suspend fun markRead(
        @Body req: MarkReadRequest,
    ): Map<String, Int>

    /**
     * With login null the parameter is left out, so the same call serves both the caller's own
     * thread and, when a login is given, another user's thread.
     */
    @GET("api/mobile/support/thread")
    suspend fun supportThread(
        @Query("login") login: String? = null,
    ): List<SupportMessageDto>

    @POST("api/mobile/support/send")
    suspend fun supportSend(
        @Body req: SupportSendRequest,
    ): SupportMessageDto

    @Multipart
    @POST("api/mobile/support/upload")
    suspend fun supportUpload(
        @Part file: MultipartBody.Part,
    ): SupportUploadDto

    @GET("api/mobile/support/unread")
    suspend fun supportUnread(): SupportUnreadDto

    @GET("api/mobile/support/users")
    suspend fun supportUsers(): List<SupportUserDto>

    @DELETE("api/mobile/support/thread/{login}")
    suspend fun supportClear(
        @Path("login") login: String,
    ): Map<String, Int>

    /**
     * Uses PATCH with the message id in the path. It returns the updated SupportMessageDto,
     * whereas supportDelete on the same path returns only a count map.
     */
    @PATCH("api/mobile/support/{id}")
    suspend fun supportEdit(
        @Path("id") id: Int,
        @Body req: SupportEditRequest,
    ): SupportMessageDto

    @DELETE("api/mobile/support/{id}")
    suspend fun supportDelete(
        @Path("id") id: Int,
    ): Map<String, Int>

    @POST("api/mobile/admin/billing/assign")
    suspend fun adminAssign(
        @Body req: AdminAssignRequest,
    ): AdminAnswerDto

    @POST("api/mobile/admin/billing/credit")
    suspend fun adminCredit(
        @Body req: AdminCreditRequest,
    ): AdminAnswerDto

    @POST("api/mobile/admin/billing/days")
    suspend fun adminDays(
        @Body req: AdminDaysRequest,
    ): AdminAnswerDto

    @POST("api/mobile/admin/billing/suspend")
    suspend fun adminSuspend(
        @Body req: AdminSuspendRequest,
    ): AdminAnswerDto

    @POST("api/mobile/admin/referrals/decide")
    suspend fun adminReferralDecide(
        @Body body: ReferralDecisionDto,
    ): ReferralAnswerDto

    @GET("api/mobile/admin/referrals")
    suspend fun adminReferrals(): List<ReferralRowDto>

    @GET("api/mobile/admin/sessions")
    suspend fun adminSessions(
        @Query("login") login: String,
    ): List<SessionCardDto>

    @GET("api/mobile/admin/settings")
    suspend fun adminSettings(
        @Query("login") login: String,
        @Query("session_id") sessionId: String,
    ): AdminSettingsDto

    @POST("api/mobile/billing/claim")
    suspend fun billingClaim(
        @Body req: ClaimRequest,
    ): AcceptedResponse

    @GET("api/mobile/billing/deals")
    suspend fun billingDeals(
        @Query("year") year: Int,
        @Query("month") month: Int,
    ): MoneyDealsDto

    @GET("api/mobile/billing/movements")
    suspend fun billingMovements(): List<MoneyMovementDto>

    @POST("api/mobile/billing/sent")
    suspend fun billingSent(
        @Body req: SentRequest,
    ): AcceptedResponse

    /**
     * The card id is a String path segment, and interval is a required integer query parameter
     * with no default.
     */
    @GET("api/mobile/futures/cards/{id}/chart")
    suspend fun futuresChart(
        @Path("id") id: String,
        @Query("interval") interval: Int,
    ): FuturesChartResponse

    @POST("api/mobile/futures/cards/{id}/command")
    suspend fun futuresCommand(
        @Path("id") id: String,
        @Body req: FuturesCommandRequest,
    ): FuturesCommandResponse

    @POST("api/mobile/futures/connection")
    suspend fun futuresConnection(
        @Body req: FuturesConnectionRequest,
    ): FuturesConnectionResponse

    @POST("api/mobile/futures/cards")
    suspend fun futuresCreate(
        @Body req: FuturesCreateRequest,
    ): FuturesCard

    @GET("api/mobile/futures/demo-connection")
    suspend fun futuresDemoConnection(): FuturesDemoConnectionStatus

    @POST("api/mobile/futures/demo-connection/check")
    suspend fun futuresDemoConnectionCheck(): FuturesDemoConnectionStatus

    @POST("api/mobile/futures/demo-connection")
    suspend fun futuresDemoConnectionSave(
        @Body req: FuturesDemoConnectionRequest,
    ): FuturesDemoConnectionStatus

    @GET("api/mobile/futures/cards/{id}")
    suspend fun futuresDetail(
        @Path("id") id: String,
    ): FuturesDetail

    /**
     * The query string is written into the annotation itself, so include_trials=true is sent on
     * every overview request and callers cannot change it.
     */
    @GET("api/mobile/futures/overview?include_trials=true")
    suspend fun futuresOverview(): FuturesOverview

    /**
     * A DELETE on the job path that still decodes a ModelingJob, so the caller gets the job's
     * state back after cancelling.
     */
    @DELETE("api/mobile/modeling/jobs/{id}")
    suspend fun modelingCancel(
        @Path("id") id: String,
    ): ModelingJob

    @GET("api/mobile/modeling/jobs/{id}")
    suspend fun modelingJob(
        @Path("id") id: String,
    ): ModelingJob

    @GET("api/mobile/modeling/rules")
    suspend fun modelingRules(
        @Query("session_id") sessionId: String,
    ): ModelingRules

    /**
     * modelingRun and modelingStart take the same ModelingRequest. This one decodes a
     * ModelingResult directly, while modelingStart returns a ModelingJob whose id is then passed
     * to modelingJob or modelingCancel.
     */
    @POST("api/mobile/modeling/run")
    suspend fun modelingRun(
        @Body req: ModelingRequest,
    ): ModelingResult

    /**
     * Applies the same marker defaults as chart: budget 32 and mode points, sent unless the caller
     * passes others.
     */
    @GET("api/mobile/modeling/snapshot")
    suspend fun modelingSnapshot(
        @Query("session_id") sessionId: String,
        @Query("marker_budget") markerBudget: Int = 32,
        @Query("marker_mode") markerMode: String = "points",
    ): ModelingSnapshot

    @POST("api/mobile/modeling/jobs")
    suspend fun modelingStart(
        @Body req: ModelingRequest,
    ): ModelingJob
}
