package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

/** Один пользователь в списке поддержки. */
@Serializable
data class SupportUserDto(
    val login: String = "",
    val unread: Int = 0,
    val last_at: String? = null,
    val last_text: String = "",
    val bot_online: Boolean = false,
    val pairs_total: Int = 0,
    val pairs_running: Int = 0,
    val balance_usdt: Double = 0.0,
    val pnl_usdt: Double = 0.0,
    val last_seen_at: String? = null,
)
