package com.telbevio.companion.ui.futures

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.telbevio.companion.ui.theme.neonCyan
import com.telbevio.companion.ui.theme.neonPanel

// Timeframe selector of the futures chart: a text button that opens a dropdown menu
// listing the candle intervals, with the current one marked as selected.
@Composable
fun FuturesTimeframes(selected: Int, onSelect: (Int) -> Unit) {
    // The open flag lives only while this composable stays composed.
    var open by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        TextButton(
            onClick = { open = true },
            modifier = Modifier.testTag("chart_interval"),
            contentPadding = PaddingValues(horizontal = 2.dp),
        ) { Text("Свечи ${intervalLabel(selected)} ▾", color = neonCyan) }
        DropdownMenu(
            expanded = open, onDismissRequest = { open = false },
            containerColor = neonPanel,
        ) {
            // Each item closes the menu before reporting the choice, so the menu never stays open
            // after a pick.
            FuturesIntervals.forEach { m ->
                DropdownMenuItem(
                    text = { Text(intervalLabel(m)) },
                    onClick = { open = false; onSelect(m) },
                    modifier = Modifier.testTag("chart_tf_$m").semantics {
                        contentDescription = "Свечи ${intervalLabel(m)}"
                        // The radio-button role, together with the selected flag, lets
                        // accessibility services announce the intervals as a single-choice group.
                        role = Role.RadioButton
                        // The this prefix is needed because the Int parameter named selected
                        // shadows the semantics property. Without it, the assignment would target
                        // the parameter and fail to compile.
                        this.selected = (m == selected)
                    },
                    // marks the currently selected interval
                    trailingIcon = { if (m == selected) Text("✓", color = neonCyan) },
                )
            }
        }
    }
}
