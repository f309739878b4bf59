package com.telbevio.companion.ui.modeling

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.telbevio.companion.ui.settings.SettingField
import com.telbevio.companion.ui.settings.SettingsPreset

// Small accessors that read and write the panel's visibility flags, and a callback that edits a setting field.

private var MutableState<Boolean>.conditions: Boolean
    get() = value
    set(v) { value = v }

/**
 * Only renames value, so it works on any Boolean state; the name does not choose which flag
 * changes.
 */
private var MutableState<Boolean>.details: Boolean
    get() = value
    set(v) { value = v }

private var MutableState<Boolean>.history: Boolean
    get() = value
    set(v) { value = v }

private var MutableState<Boolean>.save: Boolean
    get() = value
    set(v) { value = v }

private var MutableState<Boolean>.presets: Boolean
    get() = value
    set(v) { value = v }

private val State<List<SettingsPreset>>.stored: List<SettingsPreset>
    get() = value

private var MutableState<Boolean>.factualDetails: Boolean
    get() = value
    set(v) { value = v }

private var MutableState<Boolean>.positionDetails: Boolean
    get() = value
    set(v) { value = v }

/**
 * Returns a fresh lambda per call that forwards each entered string to vm.edit under f.key.
 */
private fun editField(vm: ModelingViewModel, f: SettingField) = { v: String -> vm.edit(f.key, v) }
