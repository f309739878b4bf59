package com.telbevio.companion.ui.settings

/**
 * Preset'o įrašymo juodraštis: id, pavadinimas, parametrų reikšmės ir kapitalas.
 */
internal data class PresetDraft(
    val id: String?,
    val name: String,
    val values: Map<String, String>,
    val capital: Double?,
    val keepCapital: Boolean,
    val title: String? = null,
    val okText: String? = null,
)
