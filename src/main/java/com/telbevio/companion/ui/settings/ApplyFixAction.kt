package com.telbevio.companion.ui.settings

/** Applies a suggested fix to the field's value. */
private class ApplyFixAction(private val vm: SettingsViewModel, private val field: SettingField) : Function1<String, Unit> {
    /**
     * The suggested fix string is handed to the view model unchanged, under this field's key.
     */
    override operator fun invoke(fix: String): Unit {
        vm.applyFix(field.key, fix)
    }
}
