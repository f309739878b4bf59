/*
 * Draws a three-tab strip above a content area. The selected index lives in the caller's detailTab
 * state. Tapping a tab writes its index there, which recolors the labels and underlines and swaps
 * the content below. Index 0 shows deals, 1 calls the caller-supplied panel, and any other value
 * shows the summary. The summary receives the remaining flags and confirmation states.
 */
package com.telbevio.companion.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telbevio.companion.data.api.SessionCardDto
import com.telbevio.companion.ui.theme.NeonCyan
import com.telbevio.companion.ui.theme.TextSecondary
import com.telbevio.companion.ui.theme.Montserrat

/**
 * Строка вкладок пары и содержимое выбранной вкладки.
 */
@Composable
internal fun ColumnScope.PairDetailTabs(
    detailTab: MutableState<Int>,
    shortPortrait: Boolean,
    accountKey: String,
    sessionId: String,
    state: PairDetailUiState,
    panel: @Composable (Boolean, Boolean) -> Unit,
    compactModel: Boolean,
    card: SessionCardDto,
    running: Boolean,
    openPosition: MutableState<Boolean>,
    isDemo: Boolean,
    online: Boolean,
    canSend: Boolean,
    confirmTransfer: MutableState<Boolean>,
    confirmAction: MutableState<String?>,
) {
    // Средняя вкладка («Моделирование») вдвое шире двух соседних.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        // Each title's position is the index stored in detailTab and matched by the when below, so
        // reordering titles changes which content each tab opens.
        val tabs = listOf("Сделки", "Моделирование", "Сводка")
        tabs.forEachIndexed { idx, title ->
            val onSel = remember(detailTab, idx) { { detailTab.value = idx } }
            // Weights 1, 2 and 1 split the row into quarters: on a 400 dp row the middle tab gets
            // 200 dp and each side tab 100 dp.
            Column(
                Modifier
                    .weight(if (idx == 1) 2f else 1f)
                    .clickable(onClick = onSel),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The font drops from 12 to 9 sp in short portrait, and maxLines keeps each label
                // on one line.
                Text(
                    title,
                    modifier = Modifier.align(Alignment.CenterHorizontally).padding(vertical = 9.dp),
                    color = if (detailTab.value == idx) NeonCyan else TextSecondary,
                    fontSize = if (shortPortrait) 9.sp else 12.sp,
                    fontFamily = Montserrat,
                    maxLines = 1,
                )
                // A 1 dp underline, fully opaque for the selected tab and at 15% alpha for the
                // others.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(if (detailTab.value == idx) NeonCyan else NeonCyan.copy(alpha = 0.15f)),
                )
            }
        }
    }
    // weight(1f) gives the content all the column height left after the tab row.
    Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        // Any value other than 0 or 1, including out-of-range ones, falls through to the summary.
        when (detailTab.value) {
            // Deals and summary text is selectable and copyable, while the modeling panel is not
            // wrapped.
            0 -> SelectionContainer(Modifier.fillMaxSize()) {
                DealsTab(state)
            }
            // key drops the panel's remembered state whenever the account, session or pair
            // changes.
            1 -> key(accountKey, sessionId, state.pair) {
                // A font scale of 1.3 turns this on, while exactly 1.15 does not.
                val shortRegime =
                    shortPortrait ||
                        LocalDensity.current.fontScale > 1.15f
                // compactModel goes first and shortRegime second, matching the panel's parameter
                // order.
                panel(compactModel, shortRegime)
            }
            else -> SelectionContainer(Modifier.fillMaxSize()) {
                SummaryTab(
                    card = card,
                    running = running,
                    openPosition = openPosition,
                    isDemo = isDemo,
                    state = state,
                    online = online,
                    canSend = canSend,
                    confirmTransfer = confirmTransfer,
                    confirmAction = confirmAction,
                )
            }
        }
    }
}
