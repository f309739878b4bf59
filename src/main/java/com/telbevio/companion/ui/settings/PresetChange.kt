package com.telbevio.companion.ui.settings

/** Vieno parametro skirtumas: buvusi ir nauja reikšmė. */
data class PresetChange(
    val key: String,
    val label: String,
    val suffix: String,
    val was: String?,
    val now: String,
)
