package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

// Capital per tab

@Serializable
data class CapitalTabDto(
    val session_id: String,
    val pair: String? = null,
    val tab_capital: Double = 0.0,
)
