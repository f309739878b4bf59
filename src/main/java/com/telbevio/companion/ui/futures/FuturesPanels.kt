/*
 * Renders a futures card's summary, account breakdown and plan times in Compose, turning
 * FuturesCard fields into Russian labels, colours and formatted figures. FuturesSummary builds the
 * header from the position side or the card status, then branches on whether a position exists.
 * With a position it shows the result, warnings and entry/stop/exit levels. Without one it shows
 * the explanation summary and then either the quote warning or PlanClock. FuturesAccount fills a
 * FuturesDisclosure with AccountLine rows. The formatting helpers at the end are shared by these
 * panels.
 */
package com.telbevio.companion.ui.futures

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telbevio.companion.data.api.FuturesCard
import com.telbevio.companion.data.api.FuturesExplanation
import com.telbevio.companion.data.api.futuresExitPrice
import com.telbevio.companion.ui.components.NeonCard
import com.telbevio.companion.ui.money.money
import com.telbevio.companion.ui.money.signedMoney
import com.telbevio.companion.ui.theme.CyanOutline
import com.telbevio.companion.ui.theme.NeonAmber
import com.telbevio.companion.ui.theme.NeonCyan
import com.telbevio.companion.ui.theme.NeonGreen
import com.telbevio.companion.ui.theme.NeonRed
import com.telbevio.companion.ui.theme.TextPrimary
import com.telbevio.companion.ui.theme.TextSecondary
import com.telbevio.companion.ui.theme.shareTechMono

/**
 * Monospaced style for money / price figures so digit runs don't jump as values tick.
 * Shared by every panel on the card that shows changing numbers.
 */
internal val FuturesFigures = TextStyle(fontFamily = shareTechMono, letterSpacing = 0.sp)

/**
 * Chooses the colour from the sign alone, so zero gets the neutral colour. NaN also gets it,
 * because both comparisons are false for NaN.
 */
fun resultColor(value: Double): Color = when {
    value > 0 -> NeonGreen
    value < 0 -> NeonRed
    else -> TextPrimary
}

/**
 * The quote-freshness warning for the position result: shown when quotes are stale or the
 * refresh failed, and names the quote time when it is known. [null] = quotes are fresh.
 */
fun quoteWarning(card: FuturesCard, refreshFailed: Boolean): String? {
    // Returns null only when the card is not stale and the refresh did not fail. When both hold,
    // the stale reason wins in the text below.
    if (!card.stale && !refreshFailed) return null
    val reason = if (card.stale) "Котировки устарели" else "Обновление недоступно"
    // A quote_time that is null or not positive counts as unknown, and the elvis returns early.
    // For example, a stale card with quote_time 0 yields the "time unknown" message instead of a
    // formatted clock.
    val age = card.quote_time?.takeIf { it > 0 }?.let(::planTime)
        ?: return "$reason · время котировки неизвестно"
    return "$reason · данные на $age"
}

/**
 * Only the exact string "demo" gets the cyan demo badge. "live" and any other or unexpected mode
 * show the amber real-account badge.
 */
@Composable fun ModeBadge(mode: String) {
    val demo = mode == "demo"
    val color = if (demo) NeonCyan else NeonAmber
    val text = if (demo) "Демо" else "Реальный счёт"
    Text(
        text,
        modifier = Modifier
            .border(1.dp, color.copy(alpha = 0.45f), CircleShape)
            .padding(horizontal = 8.dp, vertical = 3.dp),
        color = color,
        style = MaterialTheme.typography.labelMedium.copy(letterSpacing = 1.sp)
    )
}

/**
 * One labelled price column. A null price shows a placeholder instead of a formatted figure.
 */
@Composable
private fun PriceLevel(label: String, value: Double?, modifier: Modifier, color: Color = TextPrimary) {
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(label, color = TextSecondary, fontSize = 13.sp)
        val displayedValue = value?.let { futuresPrice(it) } ?: "Нет данных"
        Text(
            displayedValue,
            // Muted secondary colour when the value is missing, not the live value colour (green
            // take-profit / red stop), which would read as though it were a real price.
            color = if (value == null) TextSecondary else color,
            fontSize = 16.sp,
            style = FuturesFigures
        )
    }
}

@Composable
fun FuturesSummary(card: FuturesCard, refreshFailed: Boolean) {
    val position = card.position
    val explanation = card.explanation
    // Computed once and used three ways: for the status dot colour, for neutralising the result
    // colour and for the warning line in either branch.
    val quoteWarning = quoteWarning(card, refreshFailed)
    NeonCard(Modifier.testTag("futures_summary")) {
        // Only the exact sides LONG and SHORT give a position label. An unknown side, or no
        // position, falls back to the card status label.
        val positionDirection = position?.side?.positionDirection()
        val label = positionDirection ?: card.futuresStatusLabel()
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The dot turns amber whenever there is a quote warning, overriding the status colour.
            Box(
                Modifier
                    .size(7.dp)
                    .background(
                        if (quoteWarning != null) NeonAmber else card.futuresStatusColor(),
                        CircleShape
                    )
            )
            Text(label, color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }

        if (position != null) {
            // Prefer the API's net estimate; otherwise fall back to the unrealised P&L, unless the
            // quote is stale and has no known time.
            val netEstimate = card.metrics.position_net_estimate
            // For example, with no net estimate, unrealised 12.5, a stale card and a null
            // quote_time, the result is null and "—" is shown. If quote_time is set, the stale
            // unrealised value is still shown but uncoloured.
            val positionResult = netEstimate
                ?: card.metrics.unrealized.takeUnless { card.stale && card.quote_time == null }
            Spacer(Modifier.height(8.dp))
            // The caption tells the user which source produced the figure: the API estimate, or
            // the unrealised result before costs.
            Text(
                if (netEstimate != null) "Результат позиции · оценка" else "Результат позиции · до расходов",
                color = TextSecondary,
                fontSize = 13.sp
            )
            Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                // weight with fill = false lets a long figure shrink within the row rather than
                // push the USDT unit out.
                Text(
                    (positionResult?.let { signed(it) }) ?: "—",
                    modifier = Modifier.weight(1f, fill = false).testTag("futures_position_result"),
                    // Neutral while the quote is stale, so a frozen figure is never coloured as if
                    // it were current.
                    color = if (positionResult != null && quoteWarning == null) resultColor(positionResult) else TextPrimary,
                    fontSize = 32.sp,
                    lineHeight = 36.sp,
                    style = FuturesFigures
                )
                Text("USDT", Modifier.padding(bottom = 5.dp), color = TextSecondary, fontSize = 14.sp)
            }
            quoteWarning?.let {
                Text(it, Modifier.testTag("futures_quote_warning"), color = NeonAmber, fontSize = 13.sp)
            }
            // A paused card can still hold a position. The position stays visible and only new
            // entries are described as paused.
            if (card.status == "paused") {
                Text("Новые входы на паузе", color = TextSecondary, fontSize = 13.sp)
            }
            // These four codes already have their own display: the position block, the plan clock,
            // the pause line and the quote warning. Only other explanation codes add their title
            // here, in amber.
            if (explanation != null && explanation.code !in listOf(
                    "position",
                    "waiting",
                    "paused",
                    "stale"
                )
            ) {
                Text(explanation.title, color = NeonAmber, fontSize = 13.sp)
            }

            HorizontalDivider(Modifier.padding(vertical = 8.dp), color = CyanOutline)
            // A channel exit renames the third column and adds the explanatory note below.
            // futuresExitPrice supplies the price for either exit kind.
            val channelExit = position.exit_kind == "channel"
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                PriceLevel("Вход", position.entry, Modifier.weight(1f))
                PriceLevel("Стоп", position.stop, Modifier.weight(1f), NeonRed)
                PriceLevel(
                    if (channelExit) "Выход 15м" else "Цель",
                    futuresExitPrice(position),
                    Modifier.weight(1f),
                    NeonGreen
                )
            }
            if (channelExit) {
                Text(
                    "Выход по каналу на закрытии 15-минутной свечи",
                    modifier = Modifier.padding(top = 6.dp),
                    color = TextSecondary,
                    fontSize = 13.sp
                )
            }
        } else {
            // Blank or missing summaries are skipped, so no empty text line is added.
            explanation?.summary?.takeIf { it.isNotBlank() }?.let {
                Text(it, modifier = Modifier.padding(top = 6.dp), color = TextSecondary, fontSize = 15.sp)
            }
            // Text returns Unit, not null, so the elvis branch runs only when there is no quote
            // warning. PlanClock then appears only for the waiting, checking and signal codes.
            quoteWarning?.let {
                Text(it, Modifier.testTag("futures_quote_warning"), color = NeonAmber, fontSize = 13.sp)
            } ?: explanation
                ?.takeIf { it.code in listOf("waiting", "checking", "signal") }
                ?.let { PlanClock(it) }
        }
        // The error and pending lines sit outside the position branch, so they show whether or not
        // a position exists.
        card.error?.takeIf { it.isNotBlank() }?.let {
            Text(
                text = it,
                color = NeonAmber,
                fontSize = 13.sp
            )
        }
        if (card.pending) Text("Ожидаем подтверждения операции", color = NeonAmber, fontSize = 13.sp)
    }
}

@Composable
fun FuturesDisclosure(title: String, tag: String, value: String = "", content: @Composable () -> Unit) {
    // Starts collapsed. rememberSaveable keeps the flag across configuration changes for each
    // disclosure at its place in the composition.
    var expanded by rememberSaveable { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth()) {
        HorizontalDivider(color = CyanOutline)
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .clickable(role = Role.Button) { expanded = !expanded }
                .testTag(tag)
                .semantics {
                    // Gives accessibility services the expanded or collapsed state, which the
                    // arrow glyph alone does not convey.
                    stateDescription = if (expanded) "Развёрнуто" else "Свёрнуто"
                }
                .padding(vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(title, Modifier.weight(1f), color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            // An empty value hides the right-hand figure. A non-empty one is capped at 152dp so
            // the title keeps its weighted space.
            if (value.isNotEmpty()) Text(
                text = value,
                modifier = Modifier.widthIn(max = 152.dp),
                color = TextPrimary,
                fontSize = 14.sp,
                style = FuturesFigures
            )
            Text(if (expanded) "▴" else "▾", color = NeonCyan, fontSize = 15.sp)
        }
        // Content is composed only while expanded, so collapsed children do not exist in the tree
        // or the test tags.
        if (expanded) content()
    }
}

@Composable
fun AccountLine(label: String, amount: String, color: Color = TextPrimary) {
    // The label takes the remaining width, and the amount is capped at 164dp in the monospaced
    // figure style.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = TextSecondary,
            fontSize = 14.sp
        )
        Text(
            text = amount,
            modifier = Modifier.widthIn(max = 164.dp),
            color = color,
            fontSize = 14.sp,
            style = FuturesFigures
        )
    }
}

@Composable
fun FuturesAccount(card: FuturesCard) {
    val metrics = card.metrics
    // A live card whose exchange balance is not yet verified shows only its allocated budget,
    // not the account breakdown.
    val budgetUnverified = card.mode == "live" && !card.capital_verified
    val title = if (budgetUnverified) "Выделенный бюджет" else "Счёт карточки"
    // The header value shows equity even in the unverified case, where the expanded body holds
    // only the warning.
    FuturesDisclosure(
        title = title,
        tag = "futures_account",
        value = "${money(metrics.equity)} USDT"
    ) {
        if (budgetUnverified) {
            Text(
                "Средства на бирже ещё не проверены",
                color = NeonAmber,
                fontSize = 14.sp
            )
        } else {
            AccountLine("При создании", "${money(card.capital)} USDT")
            AccountLine("В торговле", "${money(metrics.trading_equity)} USDT")
            AccountLine("В резерве", "${money(metrics.reserve)} USDT")
            // The lifetime result is the only row coloured by sign. The other amounts use the
            // neutral colour.
            AccountLine("Результат с момента создания", "${signed(metrics.pnl)} USDT", resultColor(metrics.pnl))
            AccountLine("Комиссии", "${money(metrics.fees)} USDT")
            // Funding is negated before signing, so a positive funding value of 1.2 is displayed
            // as a negative 1.2 result.
            AccountLine("Финансирование", "${signed(-metrics.funding)} USDT")
            // Drawdown is held as a fraction and scaled to percent. For example, 0.053 is shown as
            // money(5.3) followed by "%".
            AccountLine("Максимальная просадка", "${money(metrics.drawdown * 100)}%")
        }
    }
}

/** Время плана и котировки, UTC, как на графике. */
fun planTime(time: Long): String = chartTime(time, "HH:mm") + " UTC"

/** Сумма со знаком: «+» только у положительной. */
fun signed(value: Double): String = signedMoney(value)

/** «LONG» / «SHORT» → подпись позиции; другая сторона — null. */
fun String.positionDirection(): String? = when (this) {
    "LONG" -> "Позиция ЛОНГ"
    "SHORT" -> "Позиция ШОРТ"
    else -> null
}

/**
 * Statuses outside the three known ones are shown as their raw string.
 */
fun FuturesCard.futuresStatusLabel(): String = when (status) {
    "active" -> "Карточка работает"
    "paused" -> "Карточка на паузе"
    "closed" -> "Карточка закрыта"
    else -> status
}

/**
 * "closed" and any unknown status share the secondary colour. Only active and paused get an
 * accent.
 */
fun FuturesCard.futuresStatusColor(): Color = when (status) {
    "active" -> NeonGreen
    "paused" -> NeonAmber
    else -> TextSecondary
}

/** Когда стратегия проверит условия и когда возможен вход. */
@Composable
fun PlanClock(explanation: FuturesExplanation) {
    // Each line is omitted when its time is null, so the column can render empty when neither time
    // is set.
    Column(Modifier.padding(top = 6.dp).testTag("futures_plan_clock")) {
        explanation.next_check?.let {
            Text("Следующая проверка · ${planTime(it)}", color = TextSecondary, fontSize = 13.sp, style = FuturesFigures)
        }
        explanation.entry_due?.let {
            Text("Вход не раньше · ${planTime(it)}", color = TextSecondary, fontSize = 13.sp, style = FuturesFigures)
        }
    }
}
