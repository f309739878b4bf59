/*
 * Renders the owner's admin summary from an AdminOverviewDto: a fixed heading and hint, then
 * exactly one of an error card, a loading placeholder, or a totals card followed by one card per
 * user. The error is checked before the overview, so a non-null error always hides the data.
 * UserCard derives one accent colour and one status label per user from readiness, connectivity
 * and running-pair count, and uses that accent for the card border. AdminLine is the shared
 * label/value row for both totals and user cards. fmtMoney and signColor turn raw doubles into
 * display text and colour.
 */
package com.telbevio.companion.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telbevio.companion.data.api.AdminOverviewDto
import com.telbevio.companion.data.api.AdminUserDto
import com.telbevio.companion.ui.components.NeonCard
import com.telbevio.companion.ui.money.signedProfit
import com.telbevio.companion.ui.theme.montserrat
import com.telbevio.companion.ui.theme.neonAmber
import com.telbevio.companion.ui.theme.neonCyan
import com.telbevio.companion.ui.theme.neonGreen
import com.telbevio.companion.ui.theme.neonRed
import com.telbevio.companion.ui.theme.orbitron
import com.telbevio.companion.ui.theme.shareTechMono
import com.telbevio.companion.ui.theme.textMuted
import com.telbevio.companion.ui.theme.textPrimary
import com.telbevio.companion.ui.theme.textSecondary

import java.util.Locale

/**
 * Сводка по всем пользователям сервиса.
 *
 * Видна только владельцу: сервер проверяет его по номеру аккаунта MEXC.
 */
@Composable
fun AdminSection(overview: AdminOverviewDto?, error: String?) {
    Text(
        "ПОЛЬЗОВАТЕЛИ СЕРВИСА",
        color = neonCyan,
        style = TextStyle(
            fontSize = 11.sp,
            fontFamily = orbitron,
            letterSpacing = 3.sp
        )
    )
    Spacer(Modifier.height(4.dp))
    Text(
        "Этот раздел виден только тебе — сервер проверяет владельца по номеру аккаунта MEXC.",
        color = textMuted,
        style = TextStyle(
            fontSize = 10.sp,
            fontFamily = montserrat,
            lineHeight = 14.sp
        )
    )
    Spacer(Modifier.height(10.dp))

    // Error wins over data. If both error and overview are non-null, only the error card is shown
    // and the older figures stay hidden.
    if (error != null) {
        // Не «нулями» подменяем ошибку — честно говорим, что сводка не пришла.
        NeonCard(color = neonRed.copy(alpha = 0.4f)) {
            Text(
                "Сводка не загрузилась: $error",
                color = neonRed,
                style = TextStyle(
                    fontSize = 12.sp,
                    fontFamily = montserrat,
                    lineHeight = 17.sp
                )
            )
        }
        // An early return from a composable is allowed. It simply emits nothing further, so
        // neither the totals nor the user cards appear under the error.
        return
    }
    if (overview == null) {
        // Сводки ещё нет — показываем пустую карточку-заглушку.
        NeonCard {
            Text(
                "Сводка загружается…",
                color = textMuted,
                style = TextStyle(fontSize = 11.sp, fontFamily = montserrat)
            )
        }
        // The null overview is treated as still loading. The totals card below can therefore read
        // overview fields without null checks.
        return
    }

    NeonCard {
        Column {
            AdminLine("Всего USDT", fmtMoney(overview.balance_total_usdt), neonCyan)
            AdminLine("Пользователей", overview.users_total.toString())
            // The counter is amber whenever some bots are offline, for example "3 из 5", and green
            // when all are connected, for example "5 из 5". Green is also used if bots_online ever
            // exceeds users_total.
            AdminLine(
                "Ботов на связи",
                "${overview.bots_online} из ${overview.users_total}",
                if (overview.bots_online < overview.users_total) neonAmber else neonGreen
            )
            AdminLine("Пар торгует", overview.pairs_running.toString())
            // The colour follows the sign of the raw double: green above zero, red below, neutral
            // at exactly zero. It does not depend on the text signedProfit produces.
            AdminLine(
                "Прибыль со сделок",
                signedProfit(overview.realized_pnl_total_usdt),
                signColor(overview.realized_pnl_total_usdt)
            )
            AdminLine(
                "В открытых позициях",
                signedProfit(overview.floating_pnl_total_usdt),
                signColor(overview.floating_pnl_total_usdt)
            )
        }
    }

    // The spacer comes before each card, including the first. This separates the first user card
    // from the totals card, and no trailing gap is left after the last one.
    overview.users.forEach { u ->
        Spacer(Modifier.height(10.dp))
        UserCard(u)
    }
}

@Composable
private fun UserCard(u: AdminUserDto) {
    // Цвет рамки карточки и подписи — состояние бота
    val accent = when {
        // Order matters here. bot_ready is tested first, so a bot that never started is muted even
        // if bot_online were true. Only connected bots reach the pairs_running test.
        !u.bot_ready -> textMuted          // бот никогда не запускался
        !u.bot_online -> neonRed           // не на связи
        u.pairs_running > 0 -> neonGreen   // на связи и торгует
        else -> neonAmber                  // на связи, но все позиции стоят
    }

    NeonCard(color = accent.copy(alpha = 0.35f)) {
        Column {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    u.login,
                    color = textPrimary,
                    style = TextStyle(fontSize = 13.sp, fontFamily = orbitron, letterSpacing = 1.sp)
                )
                Spacer(Modifier.width(10.dp))
                // These branches mirror the accent conditions in the same order. That keeps the
                // label and its colour consistent, so if one when block changes, the other must
                // change with it.
                val state = when {
                    !u.bot_ready -> "бот не запускался"
                    !u.bot_online -> "бот не на связи"
                    u.pairs_running > 0 -> "торгует"
                    else -> "стоит"
                }
                Text(state, color = accent, style = TextStyle(fontSize = 11.sp, fontFamily = montserrat))
            }
            Spacer(Modifier.height(8.dp))

            AdminLine("USDT по всем парам", fmtMoney(u.balance_usdt), neonCyan)
            // With pairs_total 4 and pairs_running 2, this shows "4, торгует 2".
            AdminLine("Пар", "${u.pairs_total}, торгует ${u.pairs_running}")
            AdminLine("Прибыль со сделок", signedProfit(u.realized_pnl_usdt), signColor(u.realized_pnl_usdt))
            AdminLine("В позициях", signedProfit(u.floating_pnl_usdt), signColor(u.floating_pnl_usdt))
            // The subscription row is omitted when days_left is null. At 7 days or fewer it turns
            // amber, so 7 is amber and 8 is secondary.
            u.subscription_days_left?.let {
                AdminLine(
                    "Подписка",
                    "$it дн.",
                    if (it <= 7) neonAmber else textSecondary
                )
            }

            // The "ПАРЫ" heading and its spacing are emitted only when the list has at least one
            // pair. No empty section appears.
            if (u.pairs.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Text(
                    "ПАРЫ",
                    color = textMuted,
                    style = TextStyle(fontSize = 9.sp, fontFamily = orbitron, letterSpacing = 2.sp)
                )
                Spacer(Modifier.height(4.dp))
                u.pairs.forEach { p ->
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The fixed 96dp width keeps the status and balance columns aligned across
                        // rows, whatever the length of each pair name.
                        Text(
                            p.pair,
                            modifier = Modifier.width(96.dp),
                            color = if (p.started) neonGreen else textMuted,
                            style = TextStyle(fontSize = 12.sp, fontFamily = shareTechMono)
                        )
                        Text(
                            if (p.started) "торгует" else "стоит",
                            color = if (p.started) neonGreen else textMuted,
                            style = TextStyle(fontSize = 10.sp, fontFamily = montserrat)
                        )
                        Spacer(Modifier.width(10.dp))
                        // A pair with no reported balance is shown as "0.00" instead of being
                        // skipped, so every row has a balance.
                        Text(
                            fmtMoney(p.balance_usdt ?: 0.0),
                            color = textSecondary,
                            style = TextStyle(fontSize = 11.sp, fontFamily = shareTechMono)
                        )
                    }
                }
            }

            // Предупреждения сервера показываем дословно.
            if (u.warnings.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                // Each warning gets its own amber line with a warning-sign prefix, in the order
                // the list holds them.
                u.warnings.forEach { w ->
                    Text(
                        "⚠  $w",
                        color = neonAmber,
                        style = TextStyle(
                            fontSize = 11.sp,
                            fontFamily = montserrat,
                            lineHeight = 15.sp
                        )
                    )
                }
            }
        }
    }
}

@Composable
private fun AdminLine(label: String, value: String, valueColor: Color = textSecondary) {
    // SpaceBetween pins the label to the left edge and the value to the right. Top alignment keeps
    // them level if the value wraps.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(label, color = textMuted, style = TextStyle(fontSize = 11.sp, fontFamily = montserrat))
        Text(value, color = valueColor, style = TextStyle(fontSize = 13.sp, fontFamily = shareTechMono))
    }
}

/**
 * Locale.US forces a dot as the decimal separator whatever the device locale. There is no
 * grouping, so 1234.567 becomes "1234.57".
 */
private fun fmtMoney(v: Double): String = String.format(Locale.US, "%.2f", v)

private fun signedMoney(v: Double): String {
    val s = fmtMoney(v)
    return if (v >= 0) "+$s" else s
}

/**
 * The zero case falls to textSecondary, so a result of exactly 0.0 stays neutral. For example,
 * 12.5 is green and -3.0 is red.
 */
private fun signColor(v: Double): Color = when {
    v > 0 -> neonGreen
    v < 0 -> neonRed
    else -> textSecondary
}
