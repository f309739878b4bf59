/*
 * Renders a trading pair's summary tab: the price and drop line, balance and profit figures, the
 * interval and wait strips, where the pair trades, an inline request status, and the start, stop
 * and reload buttons. SummaryTab bundles its arguments into a PairSummaryContent and renders its
 * Content as the only item of a LazyColumn. Every missing DTO field falls back to a dash or fixed
 * text, so a null card still draws a full layout. Taps never send anything directly; they only set
 * the shared MutableState holders openPosition, confirmTransfer and confirmAction, which this code
 * writes but never reads or resets.
 */
package com.telbevio.companion.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telbevio.companion.data.api.SessionCardDto
import com.telbevio.companion.ui.components.NeonButton
import com.telbevio.companion.ui.components.NeonButtonStyle
import com.telbevio.companion.ui.money.plusProfit
import com.telbevio.companion.ui.theme.NeonAmber
import com.telbevio.companion.ui.theme.NeonCyan
import com.telbevio.companion.ui.theme.NeonGreen
import com.telbevio.companion.ui.theme.NeonRed
import com.telbevio.companion.ui.theme.Montserrat
import com.telbevio.companion.ui.theme.Orbitron
import com.telbevio.companion.ui.theme.ShareTechMono
import com.telbevio.companion.ui.theme.TextMuted
import com.telbevio.companion.ui.theme.TextSecondary
import com.telbevio.companion.ui.tour.tourTarget

/**
 * Holds one render's inputs so Content can read them as fields; the three MutableState fields are
 * the only way taps leave this class.
 */
private class PairSummaryContent(
    private val card: SessionCardDto?,
    private val running: Boolean,
    private val isDemo: Boolean,
    private val state: PairDetailUiState,
    private val canSend: Boolean,
    private val openPosition: MutableState<Boolean>,
    private val online: Boolean,
    private val confirmTransfer: MutableState<Boolean>,
    private val confirmAction: MutableState<String?>,
) {

    /**
     * Declared on LazyItemScope so it can only be called inside a lazy list item; the whole
     * summary is drawn as one item.
     */
    @Composable
    fun LazyItemScope.Content() {
        // A null card is allowed; every field below is read through dto with a dash or fallback
        // text.
        val dto = card
        val price = dto?.last_price
        val drop = dto?.drop_from_first_buy_pct
        // The drop part appears only when drop_from_first_buy_pct is non-null, and only
        // non-negative values get an explicit "+"; e.g. 2.5 gives "+" followed by fmtNum(2.5) and
        // "%", while a negative value gets no added sign.
        Text("Цена ${price?.let { fmtNum(it) } ?: "—"}" +
                (if (drop != null) "   ·   от 1-й покупки ${if (drop >= 0) "+" else ""}${fmtNum(drop)}%" else ""),
            color = TextMuted,
            style = TextStyle(fontFamily = ShareTechMono, fontSize = 11.sp, letterSpacing = 0.5.sp))
        // While the bot runs, balance and profit are shown as one line;
        // when it is stopped, as the stat chips below.
        if (running) {
            Spacer(Modifier.height(4.dp))
            // Balance is always written, as a dash when missing, while the pair and trade parts
            // are appended only for non-null values; e.g. balance 120 with null profits yields
            // just "Баланс " plus fmtNum(120).
            Text(buildString {
                append("Баланс ")
                append(dto?.balance_usdt?.let { fmtNum(it) } ?: "—")
                dto?.pnl_usdt?.let { append("   ·   пара ").append(plusProfit(it)) }
                // P&L of the current trade.
                dto?.trade_pnl_usdt?.let { append("   ·   сделка ").append(plusProfit(it)) }
            }, color = TextMuted,
                style = TextStyle(fontFamily = ShareTechMono, fontSize = 11.sp, letterSpacing = 0.5.sp))
        }

        // Drawn in both states, so the gap before the strips does not depend on running.
        Spacer(Modifier.height(14.dp))

        // Stat chips, shown only while the bot is stopped.
        if (!running) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                StatChip(
                    label = "Баланс",
                    value = dto?.balance_usdt?.let { fmtNum(it) } ?: "—",
                    modifier = Modifier.weight(1f),
                )
                StatChip(
                    label = "Прибыль пары",
                    value = dto?.pnl_usdt?.let { plusProfit(it) ?: "—" } ?: "—",
                    valueColor = signColor(dto?.pnl_usdt),
                    modifier = Modifier.weight(1f),
                )
                // Trade P&L; shows a dash when there is none. Tapping it
                // opens the open-position popup.
                StatChip(
                    label = "Сделка",
                    value = dto?.trade_pnl_usdt?.let { plusProfit(it) ?: "—" } ?: "—",
                    valueColor = signColor(dto?.trade_pnl_usdt),
                    modifier = Modifier
                        .weight(1f)
                        // Always tappable, even without an open position.
                        .clickable { openPosition.value = true },
                )
            }
        }
        // The interval and wait strips need a non-null card, so with none they are skipped
        // entirely.
        dto?.let {
            IntervalStrip(it)
            WaitStrip(it)
        }
        Spacer(Modifier.height(18.dp))

        // Where the pair trades (PC or server), with a transfer action
        // while the target side is online.
        val onPc = dto?.device == "pc"
        // Shown only outside demo with a card, and only if the pair is on the PC or a PC is bound
        // or online; a server pair with no PC bound or online shows no device row.
        if (!isDemo && card != null && (onPc || state.pcBound || state.pcOnline)) {
            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                DeviceTag(onPc)
                Spacer(Modifier.width(8.dp))
                Text(
                    if (onPc) {
                        if (online) "торгует, пока компьютер включён" else "компьютер выключен — пара стоит"
                    } else "торгует круглосуточно",
                    modifier = Modifier.weight(1f),
                    color = TextSecondary,
                    style = TextStyle(fontFamily = Montserrat, fontSize = 12.sp),
                )
                // The transfer link needs the app online and a reachable destination: a PC pair
                // can always move to the server, a server pair only while the PC is online. It is
                // disabled while state.sending is non-null, so a transfer cannot start during an
                // action request.
                if (online && (onPc || state.pcOnline)) {
                    Text(
                        if (onPc) "→ НА СЕРВЕР" else "→ НА ПК",
                        modifier = Modifier
                            .clickable(enabled = state.sending == null) { confirmTransfer.value = true }
                            .padding(horizontal = 2.dp, vertical = 4.dp),
                        color = NeonCyan,
                        style = TextStyle(fontFamily = Orbitron, fontSize = 11.sp, letterSpacing = 1.sp),
                    )
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        Text("Средняя цена покупки: " + (dto?.avg_buy_price?.let { fmtNum(it) } ?: "—"),
            color = TextSecondary, fontSize = 12.sp)
        Text("Покупок в цикле: ${dto?.cycle_buys ?: "—"} · PSC: ${dto?.psc_buys ?: "—"}",
            color = TextSecondary, fontSize = 12.sp)
        // Shows the server's status text verbatim, or a fixed unknown-state label when the card or
        // status is missing.
        Text(dto?.status ?: "Состояние неизвестно",
            color = TextSecondary, fontSize = 12.sp)

            // Inline status line of a start/stop/reload request: amber with
            // a spinner while in flight, then green on success or red on error.
            state.actionMsg?.let { msg ->
                Spacer(Modifier.height(8.dp))
                // In flight means some action key is still in state.sending; the message stays
                // visible afterwards until actionMsg is cleared.
                val inFlight = state.sending != null
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (inFlight) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(13.dp),
                            color = NeonAmber,
                            strokeWidth = 2.dp,
                        )
                        Spacer(Modifier.width(8.dp))
                    }
                    Text(
                        msg,
                        color = when {
                            // Error wins over in-flight, so a failed request shows red even if
                            // sending is still set.
                            state.actionIsError -> NeonRed
                            inFlight -> NeonAmber
                            else -> NeonGreen
                        },
                        style = TextStyle(fontFamily = Montserrat, fontSize = 12.sp),
                        textAlign = TextAlign.Center,
                    )
                }
            }
            // Spacing before the buttons, drawn whether or not a status message is shown.
            Spacer(Modifier.height(10.dp))

            // Buttons always ask for confirmation. While the bot runs only
            // "СТОП"; when stopped "СТАРТ" and "СТОП" share one row with
            // equal weight, and RELOAD sits one row below.
            if (running) {
                // Only the button whose key matches state.sending shows a spinner; the keys
                // "STOP", "START" and "RELOAD" are also the values written into confirmAction.
                NeonButton(
                    text = "СТОП",
                    style = NeonButtonStyle.Danger,
                    loading = state.sending == "STOP",
                    modifier = Modifier.fillMaxWidth(),
                    enabled = canSend,
                    // Demo gate: a demo user sees the button, but tapping
                    // it does nothing.
                    onClick = { if (!isDemo) confirmAction.value = "STOP" },
                )
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The tourTarget keys tie these buttons to the guided tour, so renaming them
                    // breaks the tour's anchors.
                    NeonButton(
                        text = "СТАРТ",
                        style = NeonButtonStyle.Success,
                        loading = state.sending == "START",
                        modifier = Modifier.weight(1f).tourTarget("pair_start"),
                        enabled = canSend,
                        onClick = { if (!isDemo) confirmAction.value = "START" },
                    )
                    // Enabled when started is true or unknown (null), or in demo; e.g. started =
                    // false outside demo disables it even when canSend is true.
                    NeonButton(
                        text = "СТОП",
                        style = NeonButtonStyle.Danger,
                        loading = state.sending == "STOP",
                        modifier = Modifier.weight(1f).tourTarget("pair_stop"),
                        enabled = canSend && (dto?.started != false || isDemo),
                        onClick = { if (!isDemo) confirmAction.value = "STOP" },
                    )
                }
                Spacer(Modifier.height(8.dp))
                // No style is passed, so reload uses NeonButton's default style, unlike the
                // success and danger buttons.
                NeonButton(
                    text = "ПЕРЕЗАГРУЗКА",
                    loading = state.sending == "RELOAD",
                    modifier = Modifier.fillMaxWidth().tourTarget("pair_reload"),
                    enabled = canSend,
                    onClick = { if (!isDemo) confirmAction.value = "RELOAD" },
                )
            }
        // Trailing space after the buttons, before the test marker.
        Spacer(Modifier.height(12.dp))
        // Invisible end marker for UI tests.
        Spacer(Modifier
            .fillMaxWidth()
            .height(1.dp)
            .testTag("pair-summary-end"))
    }
}

/** Вкладка «Сводка»: сводка пары в прокручиваемом списке. */
@Composable
internal fun SummaryTab(
    card: SessionCardDto?,
    running: Boolean,
    openPosition: MutableState<Boolean>,
    isDemo: Boolean,
    state: PairDetailUiState,
    online: Boolean,
    canSend: Boolean,
    confirmTransfer: MutableState<Boolean>,
    confirmAction: MutableState<String?>,
) {
    // Arguments are positional and follow the class's order, not SummaryTab's, and several
    // neighbours share a type (Boolean, MutableState), so a swapped pair would still compile.
    val content = PairSummaryContent(card, running, isDemo, state, canSend, openPosition, online, confirmTransfer, confirmAction)
    LazyColumn(Modifier.fillMaxSize().padding(top = 10.dp)) {
        // A single item holds the whole summary, so the LazyColumn provides scrolling only, not
        // per-row lazy loading.
        item { with(content) { Content() } }
    }
}
