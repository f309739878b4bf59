/*
 * Turns login, registration, profile and logout calls on MobileApi into ApiResult values and keeps
 * SessionStore in step with them. A successful login or registration stores the token, login name,
 * expiry dates and server address, and logout clears them. HTTP errors become a message and status
 * code, taken from the JSON detail field when the error body has one. Network errors get httpCode
 * 0, and any other throwable becomes a plain message. reLoginSilently reuses credentials kept by
 * login with remember set.
 */
package com.telbevio.companion.data

import android.content.Context
import android.os.Build
import com.telbevio.companion.data.api.ApiErrorBody
import com.telbevio.companion.data.api.LoginRequest
import com.telbevio.companion.data.api.MeResponse
import com.telbevio.companion.data.api.MobileApi
import com.telbevio.companion.data.api.RegisterRequest
import com.telbevio.companion.data.session.SessionStore
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.Json
import retrofit2.HttpException

/**
 * Слой аутентификации. Пробрасывает результаты вызовов [MobileApi]
 * как [ApiResult]. Сохранением/очисткой сессии занимается [SessionStore].
 */
class AuthRepository(
    private val api: MobileApi,
    private val sessionStore: SessionStore,
) {

    /** Токен как Flow (для UI). */
    val tokenFlow: Flow<String?> = sessionStore.tokenFlow
    /**
     * These are passed straight through from SessionStore, so they emit whatever save,
     * updateSubscription and clear write there.
     */
    val loginFlow: Flow<String?> = sessionStore.loginFlow
    val subscriptionExpiresFlow: Flow<String?> = sessionStore.subscriptionExpiresFlow

    /**
     * Тихий повторный логин с сохранёнными учётками. Возвращает true,
     * если вход удался и токен обновлён.
     */
    suspend fun reLoginSilently(context: Context?): Boolean {
        // Returns false without any network call when there is no context or nothing was saved;
        // otherwise the first value is used as the login and the second as the password.
        val saved = SavedCredentials.load(context ?: return false) ?: return false
        // remember = true writes the same credentials back, so they stay stored after each silent
        // retry.
        return login(saved.first, saved.second, context, remember = true) is ApiResult.Success
    }

    // ── Login ─────────────────────────────────────────────────────────────────
    suspend fun login(
        login: String,
        password: String,
        context: Context? = null,
        remember: Boolean = false,
    ): ApiResult<Unit> {
        // Built from Build.MANUFACTURER and Build.MODEL, for example "Google" and "Pixel 7" give
        // "Google Pixel 7"; trim drops the edge space when either part is blank.
        val deviceName = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
        return try {
            val resp = api.login(LoginRequest(login = login, password = password, device_name = deviceName))
            // The session is stored only after the API call returns, and ServerAddress.lastUsed is
            // recorded with it as the token's server.
            sessionStore.save(
                token = resp.token,
                login = login,
                expiresAt = resp.expires_at,
                subscriptionExpiresAt = resp.subscription_expires_at,
                tokenServer = ServerAddress.lastUsed,
            )
            // Сохраняем учётку для тихого входа, если это запрошено.
            if (remember && context != null) {
                // Reached only after the session is saved, so credentials are never kept for a
                // failed login.
                SavedCredentials.save(context, login, password)
            }
            // Runs only on the success path; a failure in any earlier step skips it.
            SessionHealth.reset()
            ApiResult.Success(Unit)
        } catch (e: HttpException) {
            ApiResult.Error(
                message = extractFastApiDetail(e) ?: defaultHttpMessage(e.code()),
                httpCode = e.code(),
            )
        } catch (e: IOException) {
            // httpCode 0 marks a transport failure, as opposed to a server reply.
            ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), httpCode = 0)
        } catch (e: IllegalStateException) {
            ApiResult.Error(message = e.message ?: "Ошибка регистрации")
        } catch (e: Throwable) {
            ApiResult.Error(message = e.localizedMessage ?: "Неизвестная ошибка")
        }
    }

    // ── Register ──────────────────────────────────────────────────────────────
    /**
     * Регистрация + автоматический логин.
     * Возвращает ApiResult<Unit> — UI считает это "вход выполнен".
     */
    suspend fun register(req: RegisterRequest): ApiResult<Unit> {
        return try {
            val regResp = api.register(req)
            if (!regResp.success) {
                // A reply that says it failed is turned into an exception so the
                // IllegalStateException branch below reports regResp.error.
                throw IllegalStateException(regResp.error ?: "Не удалось зарегистрироваться")
            }
            // Сразу логинимся с теми же учётными данными
            val deviceName = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
            // If this login fails, the account already exists on the server but the result is
            // still an Error. Unlike login, this path saves no credentials and does not call
            // SessionHealth.reset.
            val loginResp = api.login(
                LoginRequest(
                    login     = req.login,
                    password  = req.password,
                    device_name = deviceName,
                )
            )
            sessionStore.save(
                token                   = loginResp.token,
                login                   = req.login,
                expiresAt               = loginResp.expires_at,
                subscriptionExpiresAt   = loginResp.subscription_expires_at,
                tokenServer             = ServerAddress.lastUsed,
            )
            ApiResult.Success(Unit)
        } catch (e: HttpException) {
            ApiResult.Error(
                message  = extractFastApiDetail(e) ?: defaultHttpMessage(e.code()),
                httpCode = e.code(),
            )
        } catch (e: IOException) {
            ApiResult.Error(describeNetworkError(e, ServerAddress.lastUsed), httpCode = 0)
        } catch (e: IllegalStateException) {
            ApiResult.Error(message = e.message ?: "Ошибка регистрации")
        } catch (e: Throwable) {
            ApiResult.Error(message = e.localizedMessage ?: "Неизвестная ошибка")
        }
    }

    // ── Me → keep subscriptionExpiresAt in sync ───────────────────────────────
    suspend fun me(): ApiResult<MeResponse> = safeCall {
        api.me()
    }

    suspend fun refreshSubscription(): ApiResult<MeResponse> {
        val r = me()
        if (r is ApiResult.Success) {
            // Only a successful reply touches the stored expiry; errors are returned unchanged and
            // leave it as it was.
            sessionStore.updateSubscription(r.data.subscription_expires_at)
        }
        return r
    }

    // ── Logout ────────────────────────────────────────────────────────────────
    suspend fun logout(): ApiResult<Unit> {
        try {
            // Any failure here is swallowed, so the local session is cleared and Success is
            // returned whatever the server does.
            api.logout()
        } catch (_: Throwable) {
            // даже если сервер не ответил — локальную сессию всё равно очищаем
        }
        sessionStore.clear()
        return ApiResult.Success(Unit)
    }

    // ── Internal helpers ──────────────────────────────────────────────────────
    private inline fun <T> safeCall(block: () -> T): ApiResult<T> = try {
        ApiResult.Success(block())
    } catch (e: HttpException) {
        ApiResult.Error(
            message  = extractFastApiDetail(e) ?: defaultHttpMessage(e.code()),
            httpCode = e.code(),
        )
    } catch (e: IOException) {
        ApiResult.Error(
            message  = describeNetworkError(e, ServerAddress.lastUsed),
            httpCode = 0,
        )
    } catch (e: IllegalStateException) {
        ApiResult.Error(message = e.message ?: "Ошибка регистрации")
    } catch (e: Throwable) {
        ApiResult.Error(message = e.localizedMessage ?: "Неизвестная ошибка")
    }

    /** FastAPI возвращает {"detail": "..."} в error body — вытаскиваем детально. */
    private fun extractFastApiDetail(e: HttpException): String? = try {
        // Yields null when there is no response or no error body. Any read or parse failure also
        // yields null, so the caller falls back to defaultHttpMessage.
        val raw = e.response()?.errorBody()?.string() ?: return null
        // ignoreUnknownKeys lets bodies with extra fields besides detail still parse.
        val parsed = Json { ignoreUnknownKeys = true }
            .decodeFromString(ApiErrorBody.serializer(), raw)
        parsed.detail
    } catch (_: Throwable) {
        null
    }

    /**
     * Known codes get fixed texts, and all 5xx gateway codes listed share one. Anything else is
     * shown with its number, so 418 gives "Ошибка 418".
     */
    private fun defaultHttpMessage(code: Int): String = when (code) {
        401  -> "Неверный логин или пароль"
        403  -> "Подписка неактивна"
        404  -> "Пользователь не найден"
        409  -> "Такой пользователь уже существует"
        500, 502, 503, 504 -> "Сервер временно недоступен"
        else -> "Ошибка $code"
    }
}
