package com.telbevio.companion.ui.money

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telbevio.companion.data.api.MoneyDealsDto
import com.telbevio.companion.ui.theme.Montserrat
import com.telbevio.companion.ui.theme.NeonCyan
import com.telbevio.companion.ui.theme.TextMuted

// Clickable arrow symbol for switching the month; dimmed when disabled.
@Composable
private fun MonthArrow(
    symbol: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Clicks are also disabled below, so this faded color is the only visual sign that the arrow
    // does nothing.
    val color = if (enabled) NeonCyan else TextMuted.copy(alpha = 0.3f)
    Text(
        text = symbol,
        color = color,
        style = TextStyle(fontFamily = Montserrat, fontSize = 24.sp),
        modifier = Modifier
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 6.dp),
    )
}

// ────────────── Сделки ──────────────

private fun dealsPageYmValue(state: MutableState<Pair<Int, Int>>): Pair<Int, Int> = state.value

/**
 * Assigning value makes Compose recompose readers of this state; neither Int is range-checked.
 */
private fun setDealsPageYmValue(state: MutableState<Pair<Int, Int>>, value: Pair<Int, Int>) {
    state.value = value
}

private fun dealsPageDataValue(state: MutableState<MoneyDealsDto?>): MoneyDealsDto? = state.value

/**
 * Null is stored as is, so readers must handle a missing MoneyDealsDto.
 */
private fun setDealsPageDataValue(state: MutableState<MoneyDealsDto?>, value: MoneyDealsDto?) {
    state.value = value
}

private fun dealsPageErrValue(state: MutableState<String?>): String? = state.value

private fun setDealsPageErrValue(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun dealsPageOpenValue(state: MutableState<Int?>): Int? = state.value

/**
 * Any Int or null is stored unchecked.
 */
private fun setDealsPageOpenValue(state: MutableState<Int?>, value: Int?) {
    state.value = value
}
