package com.telbevio.companion.ui.settings

import androidx.compose.runtime.MutableState

/** Tracks which field currently has focus; clears it only when this field loses focus. */
private class FocusListener(private val field: SettingField, private val focusedKey: MutableState<String?>) : Function1<Boolean, Unit> {
    override operator fun invoke(f: Boolean): Unit {
        // A focus loss only clears the key if this field still holds it. That way a late blur
        // cannot wipe out a field that just gained focus.
        if (f) focusedKey.value = field.key else if (focusedKey.value == field.key) focusedKey.value = null
    }
}
