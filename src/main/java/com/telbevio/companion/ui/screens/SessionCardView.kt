/*
 * Draws one pair card from a SessionCardDto and returns every action (open, restart badge, help
 * mark, bell) through the caller's callbacks. The header row holds the status dot, the help mark,
 * the pair name, the exchange badge and the bell; below it come a status line, price and profit
 * lines, a cycle strip, and PSC and interval lines. Apart from the strip's hold flag the card
 * keeps no state. With demo set, its parts are tagged as tour targets. CycleStrip places the
 * average and current price on a line between the next buy and the sell price. Its gesture sets
 * the hold flag that swaps the price labels for PSC text.
 */
package com.telbevio.companion.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telbevio.companion.data.api.SessionCardDto
import com.telbevio.companion.ui.components.StatusPulse
import com.telbevio.companion.ui.components.VenueBadge
import com.telbevio.companion.ui.theme.CyanOutline
import com.telbevio.companion.ui.theme.Montserrat
import com.telbevio.companion.ui.theme.NeonAmber
import com.telbevio.companion.ui.theme.NeonCyan
import com.telbevio.companion.ui.theme.NeonGreen
import com.telbevio.companion.ui.theme.NeonPanel
import com.telbevio.companion.ui.theme.NeonPink
import com.telbevio.companion.ui.theme.NeonRed
import com.telbevio.companion.ui.theme.Orbitron
import com.telbevio.companion.ui.theme.ShareTechMono
import com.telbevio.companion.ui.theme.TextFaint
import com.telbevio.companion.ui.theme.TextMuted
import com.telbevio.companion.ui.theme.TextPrimary
import com.telbevio.companion.ui.theme.TextSecondary
import com.telbevio.companion.ui.tour.tourTarget
import com.telbevio.companion.util.humanDuration

/**
 * Карточка пары на Главной (и в демо обучения).
 *
 * Точка состояния — «закрыть пару после цикла» ([onRestartBadge]), вопросик рядом — подсказка
 * ([onFindRestartControl]); колокольчик — звук по паре ([notifyOn] null — своих настроек нет,
 * звенит). [demo] — карточка примера: её части отмечаются целями обучения.
 */
@Composable
fun SessionCardView(
    card: SessionCardDto,
    onOpen: () -> Unit,
    notifyOn: Boolean?,
    onNotifyToggle: () -> Unit,
    restartArmed: Boolean,
    onRestartBadge: () -> Unit,
    onFindRestartControl: () -> Unit,
    demo: Boolean = false,
) {
    // Цели обучения только у демо-карточки: на Главной карточек несколько, а цель — одна.
    fun Modifier.target(id: String): Modifier = if (demo) tourTarget(id) else this
    // One shape object is used for both the clip and the border so their corners match.
    val shape = RoundedCornerShape(18.dp)
    // The border turns amber while a restart is armed. The whole card opens on tap, and the inner
    // clickables handle their own taps.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(NeonPanel)
            .border(1.dp, if (restartArmed) NeonAmber else CyanOutline, shape)
            .clickable { onOpen() }
            .padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The dot has no text, so it carries a content description for accessibility.
            Box(Modifier.target("card_dot").semantics { contentDescription = "Закрыть после цикла" }.clickable { onRestartBadge() }) {
                StatusPulse(online = card.online, dotSize = 10.dp, armed = restartArmed)
            }
            Text("?", color = TextMuted, modifier = Modifier.clickable { onFindRestartControl() }.padding(horizontal = 4.dp),
                style = TextStyle(fontSize = 12.sp, fontFamily = Orbitron))
            Spacer(Modifier.width(6.dp))
            Text(card.pair ?: "—", color = TextPrimary,
                style = TextStyle(fontSize = 18.sp, fontFamily = Orbitron, letterSpacing = 1.sp))
            Spacer(Modifier.width(8.dp))
            VenueBadge(card.exchange)
            Spacer(Modifier.weight(1f))
            // A null preference means the pair has no settings of its own, so the bell is drawn as
            // on.
            val on = notifyOn ?: true
            Text(if (on) "🔔" else "🔕", color = if (on) NeonCyan else TextMuted,
                modifier = Modifier.target("card_bell").clickable { onNotifyToggle() }.padding(6.dp),
                style = TextStyle(fontSize = 18.sp))
        }
        // Server status text wins when present; otherwise it is derived from online. The colour
        // always follows online.
        Text(card.status ?: if (card.online) "На связи" else "Нет связи", color = if (card.online) TextSecondary else NeonRed,
            style = TextStyle(fontSize = 11.sp, fontFamily = Montserrat))
        if (restartArmed) {
            Text("ПОСЛЕ ЦИКЛА: пара закроется", color = NeonAmber, modifier = Modifier.padding(top = 4.dp),
                style = TextStyle(fontSize = 10.sp, fontFamily = Orbitron, letterSpacing = 1.sp))
        }
        Spacer(Modifier.height(12.dp))
        Column(Modifier.target("card_prices")) {
            CardLine("Баланс", usdtText(card.balance_usdt))
            CardLine("Цена", priceText(card.last_price))
            CardLine("Средняя", priceText(card.avg_buy_price))
            // The drop is shown with its sign flipped, so a drop of 5 reads "-5.00%".
            CardLine("От 1-й покупки", pctText(card.drop_from_first_buy_pct?.let { -it }))
        }
        Spacer(Modifier.height(8.dp))
        Column(Modifier.target("card_profit")) {
            // The current deal is total pnl minus trade pnl, with a missing trade pnl taken as 0:
            // pnl 12 and trade 10 give 2.00 USDT. A null pnl gives "—".
            val deal = card.pnl_usdt?.let { it - (card.trade_pnl_usdt ?: 0.0) }
            // The value falls back to trade_pnl_usdt, but the colour reads earned_usdt only, so
            // the fallback is drawn in the neutral colour.
            CardLine("Прибыль пары", usdtText(card.earned_usdt ?: card.trade_pnl_usdt), cardSignColor(card.earned_usdt))
            CardLine("Сделка", usdtText(deal), cardSignColor(deal))
            // A missing worked time shows "—" instead of calling humanDuration.
            CardLine("Работает", card.worked_seconds?.let { humanDuration(it) } ?: "—")
            CardLine("В сутки", pctText(card.pair_day_pct), cardSignColor(card.pair_day_pct))
        }
        Spacer(Modifier.height(12.dp))
        Box(Modifier.target("card_cycle")) {
            // == true turns a null psc_active into off. The PSC text is built on every composition
            // even while it is hidden.
            CycleStrip(
                card.last_price, "ЦИКЛ ПОКУПОК", card.cycle_buys ?: 0, card.next_buy_price, card.sell_price,
                card.avg_buy_price, NeonCyan, NeonGreen, NeonPink, card.psc_active == true,
                "PSC: покупок ${card.psc_buys ?: 0} · вход ${priceText(card.psc_buy_price)} · выход ${priceText(card.psc_sell_price)}",
            )
        }
        Spacer(Modifier.height(8.dp))
        // Running or active wins over the arming countdown; with neither and no countdown the line
        // reads "PSC ждёт".
        val psc = when {
            card.psc_running == true || card.psc_active == true -> "PSC работает: покупок ${card.psc_buys ?: 0}"
            card.psc_arm_left_sec != null -> "PSC взведётся через ${humanDuration(card.psc_arm_left_sec)}"
            else -> "PSC ждёт"
        }
        Text(psc, color = TextMuted, modifier = Modifier.target("card_psc"),
            style = TextStyle(fontSize = 11.sp, fontFamily = Montserrat))
        // An active interval shows its countdown, with a suffix when extended. Otherwise non-blank
        // server wait text is shown, and only then the default line.
        val interval = when {
            card.interval_active == true ->
                "Интервал: следующая покупка через ${humanDuration(card.interval_left_sec)}" +
                    if (card.interval_extended == true) " (продлено)" else ""
            !card.wait_text.isNullOrBlank() -> card.wait_text
            else -> "Интервал не включён"
        }
        Text(interval, color = TextMuted, modifier = Modifier.padding(top = 4.dp).target("card_interval"),
            style = TextStyle(fontSize = 11.sp, fontFamily = Montserrat))
    }
}

@Composable
private fun CardLine(label: String, value: String, color: Color = TextPrimary) {
    // The label is pinned left and the value right on a full-width row.
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = TextMuted, style = TextStyle(fontSize = 12.sp, fontFamily = Montserrat))
        Text(value, color = color, style = TextStyle(fontSize = 13.sp, fontFamily = ShareTechMono))
    }
}

/**
 * Полоса цикла: где цена [price] между следующей докупкой [nextBuy] (слева) и продажей [sell]
 * (справа), под ней — число покупок. Долгое нажатие при включённом PSC ([pscOn]) показывает
 * [pscText], пока палец держит полосу (cycleStripGesture).
 */
@Composable
internal fun CycleStrip(
    price: Double?,
    title: String,
    buys: Int,
    nextBuy: Double?,
    sell: Double?,
    avg: Double?,
    lineColor: Color,
    buyColor: Color,
    sellColor: Color,
    pscOn: Boolean,
    pscText: String,
) {
    // The flag is local to this strip, starts false and is written only by the gesture.
    val holding = remember { mutableStateOf(false) }
    Column(
        Modifier
            .fillMaxWidth()
            .pointerInput(pscOn) {
                awaitEachGesture {
                    // The platform's long-press timeout and touch slop are passed in; when holding
                    // changes is decided inside cycleStripGesture.
                    cycleStripGesture(viewConfiguration.longPressTimeoutMillis, pscOn, viewConfiguration.touchSlop, holding)
                }
            },
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(title, color = TextSecondary, style = TextStyle(fontSize = 9.sp, fontFamily = Orbitron, letterSpacing = 1.5.sp))
            Text("покупок: $buys", color = TextSecondary, style = TextStyle(fontSize = 10.sp, fontFamily = Montserrat))
        }
        Spacer(Modifier.height(6.dp))
        Canvas(Modifier.fillMaxWidth().height(14.dp)) {
            val y = size.height / 2f
            // The track is drawn first at 35% alpha so the markers sit on top of it.
            drawLine(lineColor.copy(alpha = 0.35f), Offset(0f, y), Offset(size.width, y), strokeWidth = 3.dp.toPx())
            fun at(v: Double?): Float? {
                // Returns null when any price is missing or the range is empty or inverted (sell
                // <= nextBuy); that marker is then not drawn.
                if (v == null || nextBuy == null || sell == null || sell <= nextBuy) return null
                // With nextBuy 90, sell 110 and price 105, (105−90)/20 = 0.75 of the width; a
                // price of 80 gives −0.5, which is clamped to the left end.
                return ((v - nextBuy) / (sell - nextBuy)).toFloat().coerceIn(0f, 1f) * size.width
            }
            // The average is drawn before the price, so the price dot covers it where they
            // overlap.
            at(avg)?.let { drawCircle(TextFaint, 3.dp.toPx(), Offset(it, y)) }
            at(price)?.let { drawCircle(lineColor, 5.dp.toPx(), Offset(it, y)) }
            // The end markers are drawn even when the range is invalid and no price marker
            // appears.
            drawCircle(buyColor, 4.dp.toPx(), Offset(0f, y))
            drawCircle(sellColor, 4.dp.toPx(), Offset(size.width, y))
        }
        Spacer(Modifier.height(4.dp))
        // While held, the PSC text replaces the buy and sell labels instead of being added under
        // them.
        if (holding.value) {
            Text(pscText, color = NeonAmber, style = TextStyle(fontSize = 10.sp, fontFamily = Montserrat))
        } else {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text("докупка ${priceText(nextBuy)}", color = buyColor, style = TextStyle(fontSize = 10.sp, fontFamily = ShareTechMono))
                Text("продажа ${priceText(sell)}", color = sellColor, style = TextStyle(fontSize = 10.sp, fontFamily = ShareTechMono))
            }
        }
    }
}

/**
 * Same rule as the portfolio tiles: null or exactly zero is neutral, and the sign picks green or
 * red.
 */
private fun cardSignColor(v: Double?): Color = when {
    v == null || v == 0.0 -> TextPrimary
    v > 0 -> NeonGreen
    else -> NeonRed
}
