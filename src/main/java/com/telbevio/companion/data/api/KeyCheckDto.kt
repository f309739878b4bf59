package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

/** Результат проверки ключа. */
@Serializable
data class KeyCheckDto(
    val ok: Boolean = false,
    val error: String? = null,
    val can_trade: Boolean? = null,
    val can_withdraw: Boolean? = null,
    val uid: String? = null,
    val trade_usdt: Double? = null,
    val main_usdt: Double? = null,
    val hint: String? = null,
    val read_only: Boolean? = null,
    val deadline_days: Int? = null,
    val expired_at: String? = null,
    val fund_usdt: Double? = null,
)
