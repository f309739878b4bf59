package com.telbevio.companion.ui.settings

/** Одна настройка. */
data class SettingField(
    val key: String,
    val label: String,
    val kind: FieldKind,
    val desc: String = "",
    val min: Double? = null,
    val max: Double? = null,
    val unit: String = "",
    /** Значение по умолчанию. */
    val default: String = "",
)

/** Группа настроек. */
data class SettingGroup(
    val title: String,
    val subtitle: String = "",
    val fields: List<SettingField>,
)
