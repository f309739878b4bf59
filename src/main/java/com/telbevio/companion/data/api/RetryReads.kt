package com.telbevio.companion.data.api

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Repeats a GET that failed with an [IOException], up to [RETRIES] more times. Other methods are
 * not idempotent here and go once. The client's call timeout still bounds all attempts together.
 */
class RetryReads : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (request.method != "GET") return chain.proceed(request)
        var attempt = 0
        while (true) {
            try {
                return chain.proceed(request)
            } catch (e: IOException) {
                // A cancelled call (including one past its call timeout) is not retried.
                if (attempt >= RETRIES || chain.call().isCanceled()) throw e
                attempt++
            }
        }
    }

    private companion object {
        const val RETRIES = 2
    }
}
