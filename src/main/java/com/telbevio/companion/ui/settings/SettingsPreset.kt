package com.telbevio.companion.ui.settings

import kotlinx.serialization.Serializable

/**
 * Именованный набор настроек.
 * values = key → строковое значение (как в SettingField.key).
 * capital / modelingInitialCapital хранятся отдельно от values.
 */
@Serializable
data class SettingsPreset(
    val id: String,
    val name: String,
    val values: Map<String, String>,
    /** Торговый капитал (может отсутствовать). */
    val capital: Double? = null,
    val savedAt: Long = 0,
    /** Начальный капитал моделирования (может отсутствовать). */
    val modelingInitialCapital: String? = null,
)
