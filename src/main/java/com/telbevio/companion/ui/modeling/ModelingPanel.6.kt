package com.telbevio.companion.ui.modeling

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telbevio.companion.ui.components.NeonTextField
import com.telbevio.companion.ui.settings.FieldKind
import com.telbevio.companion.ui.settings.SettingField
import com.telbevio.companion.ui.settings.filterNumericInput
import com.telbevio.companion.ui.theme.montserrat
import com.telbevio.companion.ui.theme.neonCyan
import com.telbevio.companion.ui.theme.textMuted
import com.telbevio.companion.ui.theme.textSecondary

/** Accessors for the setting editor's help-visibility state. */
private fun writeHelp(help: MutableState<Boolean>, value: Boolean) {
    help.value = value
}

private fun readHelp(help: MutableState<Boolean>): Boolean = help.value

/** Filters a setting field's input; decimals are allowed unless the field is an integer. */
private fun applySettingInput(onValue: (String) -> Unit, field: SettingField, it: String) {
    // Decimals are allowed for every field kind except INTEGER, and negative input is always
    // rejected.
    onValue(filterNumericInput(it, allowDecimal = field.kind != FieldKind.INTEGER, allowNegative = false))
}

@Composable
private fun Entry(
    label: String,
    value: String,
    onValue: (String) -> Unit,
    keyboard: KeyboardType = KeyboardType.Decimal,
    tag: String = "",
) {
    Text(
        label,
        color = textSecondary,
        fontSize = 11.sp,
        fontFamily = montserrat,
        modifier = Modifier.padding(top = 8.dp, bottom = 3.dp),
    )
    // Decimal entries are filtered to non-negative numeric input.
    // The optional `tag` is applied as a test tag when it is non-empty.
    NeonTextField(value, {
        // Non-Decimal keyboards pass the text through unfiltered.
        onValue(if (keyboard == KeyboardType.Decimal) filterNumericInput(it, allowDecimal = true, allowNegative = false) else it)
    }, label, Modifier.fillMaxWidth().then(if (tag.isEmpty()) Modifier else Modifier.testTag(tag)), keyboardType = keyboard)
}

@Composable
fun MiniButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    selected: Boolean = false,
    textSize: TextUnit = 12.sp,
) {
    // Clickable is applied to the caller's modifier before the background and padding, so the
    // click area covers the whole padded box.
    Box(
        modifier = modifier.clickable(enabled, onClick = onClick)
            .background(if (selected) neonCyan.copy(0.12f) else Color.Transparent, RoundedCornerShape(7.dp))
            .heightIn(min = 36.dp).padding(horizontal = 7.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Only the enabled flag changes the text colour: disabled text is muted, and selection
        // changes just the background.
        Text(text, color = if (enabled) neonCyan else textMuted, fontSize = textSize, fontFamily = montserrat)
    }
}
