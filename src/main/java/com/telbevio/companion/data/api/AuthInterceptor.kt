package com.telbevio.companion.data.api

import com.telbevio.companion.data.SessionHealth
import com.telbevio.companion.data.session.SessionStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds `Authorization: Bearer <token>` from [SessionStore]. A 401 on a request that carried a
 * token marks the session invalid through [SessionHealth].
 */
class AuthInterceptor(private val sessionStore: SessionStore) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // Runs on OkHttp's threads, so reading the stored token blocks only this call.
        val token = runBlocking { sessionStore.tokenFlow.first() }
        val request = if (token.isNullOrEmpty()) {
            chain.request()
        } else {
            chain.request().newBuilder().header("Authorization", "Bearer $token").build()
        }
        val response = chain.proceed(request)
        if (response.code == 401 && !token.isNullOrEmpty()) SessionHealth.markInvalid()
        return response
    }
}
