package com.telbevio.companion.data

/**
 * Typed result of an API call: either the decoded data or an error message
 * with the optional HTTP status code.
 */
sealed class ApiResult<out T> {
    /**
     * Error extends ApiResult<Nothing>, so with `out T` it fits any ApiResult<T>.
     */
    data class Success<T>(val data: T) : ApiResult<T>()
    data class Error(val message: String, val httpCode: Int? = null) : ApiResult<Nothing>()
}
