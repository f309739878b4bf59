package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

// Capital por Pestaña

@Serializable
data class CapitalTabDto(
    val session_id: String,
    val pair: String? = null,
    val tab_capital: Double = 0.0,
)
