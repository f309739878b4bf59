package com.telbevio.companion.ui.settings

/**
 * A preset's draft for saving: id, name, setting values and capital.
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
