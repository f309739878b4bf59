/*
 * Draws the top of a pair's detail screen: a navigation row, a title row with status and capital
 * controls, and an optional red status line. The class only reads its constructor values. Taps
 * either call onBack or onOpenSettings, or set one of the MutableState flags passed in
 * (confirmRemovePair, askClose, showCloseHelp, showCapital), so the caller owns and reacts to
 * every dialog. In demo mode the remove, close and capital taps do nothing, but those controls are
 * still drawn.
 */
package com.telbevio.companion.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telbevio.companion.data.api.SessionCardDto
import com.telbevio.companion.ui.components.StatusPulse
import com.telbevio.companion.ui.theme.Montserrat
import com.telbevio.companion.ui.theme.NeonCyan
import com.telbevio.companion.ui.theme.NeonRed
import com.telbevio.companion.ui.theme.Orbitron
import com.telbevio.companion.ui.theme.ShareTechMono
import com.telbevio.companion.ui.theme.TextPrimary
import com.telbevio.companion.ui.theme.TextSecondary
import com.telbevio.companion.ui.tour.tourTarget

/**
 * All inputs are fixed at construction, so the header shows new values only when it is rebuilt
 * with them. The four MutableState fields are its only way of writing back to the caller.
 */
internal class PairDetailHeader(
    private val card: SessionCardDto?,
    private val state: PairDetailUiState,
    private val online: Boolean,
    private val isDemo: Boolean,
    private val onBack: () -> Unit,
    private val running: Boolean,
    private val onOpenSettings: () -> Unit,
    private val confirmRemovePair: MutableState<Boolean>,
    private val closeArmed: Boolean,
    private val title: String,
    private val sideBySide: Boolean,
    private val accent: Color,
    private val askClose: MutableState<Boolean>,
    private val showCloseHelp: MutableState<Boolean>,
    private val sessionId: String?,
    private val showCapital: MutableState<Boolean>,
) {
    /**
     * Making this an operator lets the caller write header() inside its own composable. The rows
     * and status text are emitted straight into the caller's layout with no wrapping container, so
     * the caller's parent decides how they stack.
     */
    @Composable
    operator fun invoke() {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // While the bot runs, the settings label is dimmed but stays clickable. The back link
            // is always NeonCyan.
            val navTint = if (running) TextSecondary else NeonCyan
            Text(
                "←  Назад",
                color = NeonCyan,
                style = TextStyle(fontFamily = ShareTechMono, fontSize = 13.sp, letterSpacing = 1.sp),
                modifier = Modifier.clickable { onBack() }.padding(vertical = 4.dp),
            )
            // The weighted spacer takes all the leftover width, which pushes settings and remove
            // to the right edge.
            Spacer(Modifier.weight(1f))
            Text(
                "НАСТРОЙКИ  ⚙",
                color = navTint,
                style = TextStyle(fontFamily = Orbitron, fontSize = 12.sp, letterSpacing = 1.sp),
                modifier = Modifier.tourTarget("pair_settings").clickable { onOpenSettings() }.padding(vertical = 4.dp),
            )
            Spacer(Modifier.width(6.dp))
            // Removing a pair is only offered while the bot is not running.
            if (!running) Text(
                "УДАЛИТЬ",
                color = NeonRed.copy(alpha = 0.75f),
                style = TextStyle(fontFamily = Orbitron, fontSize = 11.sp, letterSpacing = 1.sp),
                modifier = Modifier.tourTarget("pair_remove")
                    .clickable { if (!isDemo) confirmRemovePair.value = true }
                    .padding(vertical = 4.dp),
            )
        }
        Spacer(Modifier.height(4.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // Tapping the status dot asks to close the position (not in demo).
            StatusPulse(
                online,
                Modifier.clickable { if (!isDemo) askClose.value = true },
                11.dp,
                closeArmed,
            )
            // The hint dot opens the close help in every mode, including demo, unlike the status
            // dot before it.
            HintDot { showCloseHelp.value = true }
            Spacer(Modifier.width(6.dp))
            // The title drops from 20sp to 15sp when sideBySide is set.
            Text(
                title,
                style = TextStyle(fontFamily = Orbitron, fontWeight = FontWeight.Medium, fontSize = if (sideBySide) 15.sp else 20.sp, letterSpacing = 1.sp),
                color = TextPrimary,
            )
            Spacer(Modifier.weight(1f))
            // The right slot holds either OFFLINE or the capital button. With online=false and
            // isDemo=true the condition fails, so demo shows the capital button even when offline.
            if (!online && !isDemo) {
            Text(
                "OFFLINE",
                style = TextStyle(fontFamily = Orbitron, fontWeight = FontWeight.Medium, fontSize = 12.sp, letterSpacing = 2.sp),
                color = accent,
                softWrap = false,
                maxLines = 1,
            ) } else Box(Modifier.tourTarget("pair_capital"), contentAlignment = Alignment.TopStart) {
                // The button is always drawn, but its tap is ignored in demo mode or when there is
                // no sessionId.
                val onTap: () -> Unit = { if (!isDemo && sessionId != null) showCapital.value = true }
                // This is true only when a card exists and its wait_kind is exactly "capital". A
                // null card compares as false.
                CapitalButton(
                    card?.wait_kind == "capital",
                    onTap,
                )
            }
        }
        // Status lines that report a failure are shown under the header.
        val importantStatus = card?.status?.takeIf { it.contains(Regex("ошиб|сбой|нет связи|не удалось|нет ключ|недоступ", RegexOption.IGNORE_CASE)) }
        // Only one message is shown, chosen in order: state.error first, then a card status that
        // matches the regex in any letter case, then the fixed no-connection text. The fixed text
        // can only appear through the offline, non-demo case.
        if (state.error != null || importantStatus != null || (!online && !isDemo)) {
            Text(
                state.error ?: importantStatus ?: "Нет свежей связи с ботом",
                color = NeonRed,
                fontSize = 11.sp,
                fontFamily = Montserrat,
            )
        }
    }

}
