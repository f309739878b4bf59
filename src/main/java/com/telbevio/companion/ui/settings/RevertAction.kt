package com.telbevio.companion.ui.settings

/**
 * This makes the same vm.revert call with this field's key as RevertField.
 */
private class RevertAction(private val vm: SettingsViewModel, private val field: SettingField) : Function0<Unit> {
    override operator fun invoke(): Unit {
        vm.revert(field.key)
    }
}
