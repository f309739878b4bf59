package com.telbevio.companion.ui.settings

private class TextFieldEdit(private val vm: SettingsViewModel, private val field: SettingField) : Function1<String, Unit> {
    /**
     * Text goes through unchanged under this field's key, and that includes empty strings.
     */
    override operator fun invoke(it: String): Unit {
        vm.edit(field.key, it)
    }
}
