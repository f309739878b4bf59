package com.telbevio.companion.ui.futures

import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState

@Composable
private fun ChartLineChoice(label: String, checked: Boolean, tag: String, onClick: () -> Unit) {
    // Expose the menu row to accessibility services as a checkbox with its current state.
    val rowModifier = Modifier.testTag(tag).semantics {
        role = Role.Checkbox
        // Only On or Off is reported, never Indeterminate.
        toggleableState = if (checked) ToggleableState.On else ToggleableState.Off
    }
    // The trailing Checkbox gets a null onCheckedChange, so it only shows the state; taps anywhere
    // on the row go to onClick.
    DropdownMenuItem(
        text = { Text(label) },
        onClick = onClick,
        trailingIcon = { Checkbox(checked = checked, onCheckedChange = null) },
        modifier = rowModifier
    )
}
