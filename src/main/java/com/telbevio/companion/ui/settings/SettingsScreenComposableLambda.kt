package com.telbevio.companion.ui.settings

import androidx.compose.runtime.Composer

/** Composable wrapper that forwards its captured arguments to [settingsScreenLambda]. */
class SettingsScreenComposableLambda(private val field: SettingField, private val title: String, private val subtitle: String, private val showHelp: Boolean, private val isEditable: Boolean, private val hasError: Boolean, private val problem: FieldCheck.Bad?, private val isDirty: Boolean, private val helpText: String, private val onChange: (Any?) -> Unit, private val onSubmit: (Any?) -> Unit, private val onFix: (Any?) -> Unit, private val onRevert: () -> Unit, private val suffix: String, private val stringRes: Int, private val iconRes: Int, private val flags: Int) : Function2<Composer, Int, Unit> {
    /**
     * Argument order must match settingsScreenLambda exactly. Several neighbours share a type
     * (three Booleans, three callbacks), so a swap would still compile.
     */
    override operator fun invoke(composer: Composer, changed: Int): Unit {
        return settingsScreenLambda(field, title, subtitle, showHelp, isEditable, hasError, problem, isDirty, helpText, onChange, onSubmit, onFix, onRevert, suffix, stringRes, iconRes, flags, composer, changed)
    }
}
