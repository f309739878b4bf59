/*
 * Holds serializable metadata about a modeling history window and decides whether modeling may
 * proceed.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

/**
 * Property names serve as the serialized keys, and fields with defaults may be absent when
 * decoding, so a payload without can_model falls back to complete.
 */
@Serializable
data class ModelingHistory(
    val start: Long,
    val end: Long,
    val chart_hash: String,
    val points: Int,
    val max_step_ms: Long,
    val source: String,
    val complete: Boolean,
    val reason: String = "",
    val initial_capital: String? = null,
    val run_id: String? = null,
    val can_model: Boolean? = null,
    val basis: String? = null
) {
    // Uses can_model when present, otherwise whether the history is complete.
    val canModel: Boolean
        get() = can_model ?: complete
}
