package com.telbevio.companion.ui.settings

/** Stores a toggled boolean field as its "true"/"false" string value. */
private class BoolFieldEdit(private val vm: SettingsViewModel, private val field: SettingField) : Function1<Boolean, Unit> {
    override operator fun invoke(it: Boolean): Unit {
        // A toggle always writes exactly "true" or "false", because values are stored as strings.
        vm.edit(field.key, if (it) "true" else "false")
    }
}
