/*
 * Builds the MobileApi client in steps: an OkHttp client with AuthInterceptor, RetryReads, logging
 * and timeouts is wrapped by SecureHostedTransport.client. Retrofit then gets its call factory
 * from networkCalls and converts bodies with the shared json settings.
 */
package com.telbevio.companion.data.api

import android.content.Context
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import com.telbevio.companion.BuildConfig
import com.telbevio.companion.data.session.SessionStore
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit

/** Builds the Retrofit client for [MobileApi]. */
object ApiClient {
    /**
     * Unknown keys are skipped, and a null for a non-null field with a default becomes that
     * default, so a null session_id decodes as "". When encoding, defaults are written and null
     * fields left out.
     */
    val json: Json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        encodeDefaults = true
        explicitNulls = false
    }

    /**
     * baseUrl must end in "/", or Retrofit.Builder.baseUrl throws.
     */
    fun create(
        sessionStore: SessionStore,
        baseUrl: String = "https://companion-api.example/",
        context: Context? = null,
    ): MobileApi {
        val logging = HttpLoggingInterceptor().apply {
            level = if (BuildConfig.DEBUG) {
                HttpLoggingInterceptor.Level.BASIC
            } else {
                HttpLoggingInterceptor.Level.NONE
            }
        }
        // Interceptors run in the order added, so AuthInterceptor sees each request before
        // RetryReads and logging.
        val http = SecureHostedTransport.client(OkHttpClient.Builder()
            .addInterceptor(AuthInterceptor(sessionStore))
            .addInterceptor(RetryReads())
            .addInterceptor(logging)
            .connectTimeout(connectTimeoutSeconds, TimeUnit.SECONDS)
            .readTimeout(readTimeoutSeconds, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .callTimeout(callTimeoutSeconds, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build())
        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .callFactory(networkCalls(http, context, baseUrl))
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
        return retrofit.create(MobileApi::class.java)
    }

    /**
     * The 35-second call timeout bounds the whole call, including any retries inside the chain.
     */
    private const val connectTimeoutSeconds: Long = 8
    private const val readTimeoutSeconds: Long = 10
    private const val callTimeoutSeconds: Long = 35
}
