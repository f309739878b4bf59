/*
 * Decodes a JSON payload describing the account: login, PC binding and online state, subscription,
 * bot readiness, key refresh timing and admin status.
 */
package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

/**
 * Only login and subscription_active lack defaults, so decoding fails without them, while other
 * missing fields fall back, such as keys_lifetime_days becoming 90.
 */
@Serializable
data class MeResponse(
    val login: String,
    val pc_bound: Boolean = false,
    val pc_online: Boolean = false,
    val subscription_expires_at: String? = null,
    val subscription_active: Boolean,
    val bot_ready: Boolean = false,
    val keys_updated_at: String? = null,
    val keys_days_left: Int? = null,
    val keys_lifetime_days: Int = 90,
    val is_admin: Boolean = false,
)
