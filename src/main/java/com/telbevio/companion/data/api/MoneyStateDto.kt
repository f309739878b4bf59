package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

@Serializable
data class MoneyStateDto(
    val balance: Double = 0.0,
    val free_until: String? = null,
    val is_free: Boolean = false,
    val suspended: Boolean = false,
    val suspend_reason: String? = null,         // причина (если заблокирован)
    val month_profit: Double = 0.0,             // прибыль за месяц
    val month_fee: Double = 0.0,
    val month_label: String = "",
    val debt: Double = 0.0,                     // долг за месяц
    val due_at: String? = null,                 // крайний срок
    val months_covered: Double? = null,         // на сколько месяцев хватает баланса
    val can_topup: Double = 0.0,
    val prepay_cap: Double = 0.0,               // потолок предоплаты
    val warning: TopupWarningDto? = null,        // предупреждение о пополнении
    val pay_uid: String = "",
    val pay_wallet: String = "",
    val pay_network: String = "",
    // На какой бирже сейчас принимается оплата (по умолчанию "mexc").
    val pay_exchange: String = "mexc",
    // Реквизиты KuCoin.
    val kucoin_pay_uid: String = "",
    val kucoin_pay_wallet: String = "",
    val kucoin_pay_network: String = "",
    // Реквизиты Bybit: только UID.
    val bybit_pay_uid: String = "",
    val payer_uid: String = "",
    val fee_rate_pct: Int = 20,
    val day_boundary: String = "UTC",
    // Email MEXC и признак того, что его нужно указать.
    val mexc_email: String = "",
    val need_mexc_email: Boolean = false,
)
