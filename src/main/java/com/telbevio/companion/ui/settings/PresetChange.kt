package com.telbevio.companion.ui.settings

/** One setting's difference: its old and new value. */
data class PresetChange(
    val key: String,
    val label: String,
    val suffix: String,
    val was: String?,
    val now: String,
)
