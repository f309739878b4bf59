/*
 * Renders an admin money screen: earnings totals, incoming transfers with no owner, pending
 * referral requests, and an expandable list of people with per-person controls. AdminMoneyPage
 * loads billing, deposits and referrals in one LaunchedEffect keyed on tick. Each admin action
 * records its outcome in note and then bumps tick, which reloads all three. act does this for
 * deposit assignment and PersonPanel's buttons, while the referral buttons hand over the note and
 * tick holders instead. Assigning a transfer is two steps: a person button stores the pair in
 * assignAsk, and only the confirmation dialog sends the request.
 */
package com.telbevio.companion.ui.money

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telbevio.companion.data.ApiResult
import com.telbevio.companion.data.api.AdminAnswerDto
import com.telbevio.companion.data.api.AdminDepositDto
import com.telbevio.companion.data.api.AdminMoneyDto
import com.telbevio.companion.data.api.AdminMoneyPersonDto
import com.telbevio.companion.data.api.ReferralRowDto
import com.telbevio.companion.ui.components.rememberBotRepository
import com.telbevio.companion.ui.components.NeonTextField
import com.telbevio.companion.ui.theme.NeonAmber
import com.telbevio.companion.ui.theme.NeonCyan
import com.telbevio.companion.ui.theme.NeonGreen
import com.telbevio.companion.ui.theme.NeonPanel
import com.telbevio.companion.ui.theme.NeonPink
import com.telbevio.companion.ui.theme.NeonRed
import com.telbevio.companion.ui.theme.TextMuted
import com.telbevio.companion.ui.theme.TextPrimary
import com.telbevio.companion.ui.theme.TextSecondary
import com.telbevio.companion.ui.theme.Montserrat
import com.telbevio.companion.ui.theme.ShareTechMono
import com.telbevio.companion.util.localDate
import com.telbevio.companion.util.localDayTime
import kotlinx.coroutines.launch

// Админская страница денег: заработанное, поступления без владельца,
// заявки по рефералкам и счета людей.
//
// Поступление привязывается к человеку одним нажатием, а отправитель
// запоминается — его следующие переводы зачисляются этому же человеку.
@Composable
fun AdminMoneyPage() {
    // Both the state holder and the delegated tick are kept, because approveReferral and
    // rejectReferral receive the holder rather than a value.
    val repo = rememberBotRepository()
    val scope = rememberCoroutineScope()
    val tickState = remember { mutableIntStateOf(0) }
    var tick by tickState

    // Stays null until the first successful billing load, and while null the whole page below is
    // replaced by a status line.
    var money by remember { mutableStateOf<AdminMoneyDto?>(null) }
    var deposits by remember { mutableStateOf<List<AdminDepositDto>>(emptyList()) }
    var err by remember { mutableStateOf<String?>(null) }
    // Login of the single expanded person row; null means every row is collapsed, so at most one
    // panel is open at a time.
    var openLogin by remember { mutableStateOf<String?>(null) }
    // Kept as a holder for the same reason as tickState: the referral functions get noteState
    // directly.
    val noteState = remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    var note by noteState

    // Перевод, который надо кому-то приписать, и получатель.
    var assignAsk by remember { mutableStateOf<Pair<AdminDepositDto, String>?>(null) }

    // Заявки на 6 месяцев по рефералкам.
    var referrals by remember { mutableStateOf<List<ReferralRowDto>>(emptyList()) }

    // Админ-действие: итог показываем в note, затем перезагружаем данные.
    fun act(call: suspend () -> ApiResult<AdminAnswerDto>) {
        // Runs in the composition's scope, so leaving the screen cancels an action still in flight
        // before its note or reload happen.
        scope.launch {
            val r = call()
            // A new result replaces the previous note; an Error becomes a failed note carrying the
            // error message.
            note = when (r) {
                is ApiResult.Success -> r.data.ok to r.data.detail
                is ApiResult.Error -> false to r.message
            }
            // Incremented on both success and failure, so even a rejected action triggers a fresh
            // load.
            tick++
        }
    }

    // Keyed on tick: the initial value 0 performs the first load, and each later increment cancels
    // any load still running and starts over. The three requests run one after another, not in
    // parallel.
    LaunchedEffect(tick) {
        // A billing error sets err but keeps the last loaded money, so after one good load the
        // page keeps showing older figures under the error.
        when (val r = repo.adminBilling()) {
            is ApiResult.Success -> { money = r.data; err = null }
            is ApiResult.Error -> err = r.message
        }
        // Ошибки поступлений и рефералок молча пропускаем.
        when (val d = repo.adminDeposits()) {
            is ApiResult.Success -> deposits = d.data
            is ApiResult.Error -> Unit
        }
        // A failed referrals request leaves the previously loaded list on screen.
        when (val rr = repo.adminReferrals()) {
            is ApiResult.Success -> referrals = rr.data
            is ApiResult.Error -> Unit
        }
    }

    val m = money
    // The early return skips the deposit and referral sections as well, even if those requests
    // already succeeded.
    if (m == null) {
        if (err != null) Note(err ?: "", NeonRed, "Не загрузилось") else Quiet("Считаю…")
        return
    }
    // Reached only with stale figures, so the error sits above numbers from an earlier successful
    // load.
    err?.let { Note(it, NeonRed, "Не загрузилось"); Gap() }

    // ── сколько заработал ─────────────────────────────────────────────────────
    HeroCard {
        Caps("моё заработанное")
        Gap(10)
        Text(
            text = money(m.earned_total),
            color = NeonGreen,
            style = TextStyle(fontFamily = ShareTechMono, fontSize = 40.sp)
        )
        Text(
            text = "USDT",
            color = TextMuted,
            style = TextStyle(fontFamily = Montserrat, fontSize = 11.sp)
        )
    }

    Gap()
    GlassCard {
        // received_total and owed_to_people both come straight from the billing answer; nothing is
        // summed on the client.
        MoneyLine("Пришло всего", money(m.received_total) + " USDT")
        MoneyLine(
            "Ещё не израсходовано людьми",
            money(m.owed_to_people) + " USDT",
            color = NeonAmber,
            note = "это ты пока должен сервису"
        )
    }

    // ── результат действия ────────────────────────────────────────────────────
    if (note != null) {
        // note is a delegated property, so the null check above does not smart-cast it and the
        // non-null assertion is needed.
        val (ok, txt) = note!!
        Gap()
        Note(txt, if (ok) NeonGreen else NeonRed)
    }

    // ── Поступления: ждут, чей перевод ────────────────────────────────────────
    // Входящие, не зачисленные и ни к кому не привязанные.
    val unassigned = deposits.filter { !it.credited && it.login.isNullOrBlank() }
    // Shows a transfer only if it is not credited and its login is null or blank; a deposit with
    // an empty-string login counts as unowned.
    if (unassigned.isNotEmpty()) {
        Gap(22)
        Caps("ждут, чей перевод", NeonAmber)
        Gap(8)
        unassigned.forEach { dep ->
            GlassCard(accent = NeonAmber) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // Falls back from the sender mask to the network name, then to the fixed
                        // word when both are null.
                        Text(
                            text = dep.from_mask ?: dep.network ?: "перевод",
                            color = TextPrimary,
                            style = TextStyle(fontFamily = ShareTechMono, fontSize = 14.sp)
                        )
                        Text(
                            text = localDayTime(dep.seen_at),
                            color = TextMuted,
                            style = TextStyle(fontFamily = ShareTechMono, fontSize = 11.sp)
                        )
                    }
                    Text(
                        text = money(dep.amount_usdt) + " USDT",
                        color = NeonGreen,
                        style = TextStyle(fontFamily = ShareTechMono, fontSize = 16.sp)
                    )
                }
                Gap(10)
                Text(
                    text = "Чей? Нажми на человека — зачислю ему и запомню отправителя.",
                    color = TextMuted,
                    style = TextStyle(fontFamily = Montserrat, fontSize = 11.sp)
                )
                Gap(8)
                Row(
                    Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // One button per person; tapping only fills assignAsk, and nothing is sent
                    // until the dialog is confirmed.
                    m.people.forEach { p ->
                        ActionButton(
                            text = p.login,
                            onClick = { assignAsk = dep to p.login },
                            accent = NeonAmber
                        )
                    }
                }
            }
            Gap(10)
        }
    }

    // ── Заявки на подарок по рефералке ────────────────────────────────────────
    val pending = referrals.filter { it.status == "pending" }
    // Only rows whose status is exactly the string pending are listed; every other status is
    // hidden.
    if (pending.isNotEmpty()) {
        Gap(22)
        Caps("подарок по рефералке", NeonPink)
        Gap(8)
        pending.forEach { row ->
            GlassCard(accent = NeonPink) {
                Text(
                    text = row.login,
                    color = TextPrimary,
                    style = TextStyle(fontFamily = Montserrat, fontSize = 15.sp)
                )
                // A value such as bybit:123 becomes UID Bybit 123 and a plain 123 becomes UID
                // KuCoin 123; a null value shows UID —.
                val uid = row.kucoin_uid?.let {
                    if (it.startsWith("bybit:")) "UID Bybit ${it.removePrefix("bybit:")}" else "UID KuCoin $it"
                } ?: "UID —"
                // When created_at is null the line still ends with the separator followed by an
                // empty string.
                Text(
                    text = "${uid} · ${row.created_at?.let { localDayTime(it) } ?: ""}",
                    color = TextMuted,
                    style = TextStyle(fontFamily = ShareTechMono, fontSize = 11.sp)
                )
                Gap(10)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Unlike other actions, this bypasses act and passes noteState and tickState
                    // themselves to approveReferral.
                    ActionButton(
                        text = "ПОДАРИТЬ 6 МЕС.",
                        accent = NeonGreen,
                        onClick = {
                            scope.launch { approveReferral(repo, row, noteState, tickState) }
                        }
                    )
                    ActionButton(
                        text = "ОТКЛОНИТЬ",
                        accent = NeonRed,
                        onClick = {
                            scope.launch { rejectReferral(repo, row, noteState, tickState) }
                        }
                    )
                }
            }
            Gap(10)
        }
    }

    // ── люди и их счета ───────────────────────────────────────────────────────
    Gap(22)
    Caps("люди")
    Gap(8)
    GlassCard {
        // Iterates the people from the billing answer, so the list refreshes on every tick reload.
        m.people.forEachIndexed { i, p ->
            val opened = openLogin == p.login
            // Tapping the open row collapses it, and tapping another row moves the expansion to
            // that person.
            PersonRow(p, opened) { openLogin = if (openLogin == p.login) null else p.login }
            if (opened) {
                // Passes act by reference, so the panel's actions share the page's note and reload
                // cycle.
                PersonPanel(p, ::act)
            }
            // Draws a divider only between rows: with three people, after indexes 0 and 1 but not
            // after the last.
            if (i < m.people.lastIndex) Hairline()
        }
    }

    // ── подтверждение зачисления ──────────────────────────────────────────────
    assignAsk?.let { (dep, who) ->
        AlertDialog(
            onDismissRequest = { assignAsk = null },
            confirmButton = {
                TextButton(onClick = {
                    assignAsk = null
                    act { adminAssignDeposit(repo, dep, who) }
                }) { Text("Зачислить") }
            },
            dismissButton = {
                TextButton(onClick = { assignAsk = null }) { Text("Отмена") }
            },
            title = { Text("Зачислить ${money(dep.amount_usdt)} USDT?") },
            text = {
                Text(
                    "Получатель — $who. Отправитель ${dep.from_mask ?: ""} будет запомнен: его следующие переводы зачислятся $who сами."
                )
            },
            containerColor = NeonPanel,
            titleContentColor = TextPrimary,
            textContentColor = TextSecondary
        )
    }
}

/**
 * Draws one tappable summary row, with the login highlighted while its panel is open.
 */
@Composable
private fun PersonRow(p: AdminMoneyPersonDto, open: Boolean, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(
                text = p.login,
                color = if (open) NeonCyan else TextPrimary,
                style = TextStyle(fontFamily = Montserrat, fontSize = 14.sp)
            )
            // Reads as signed profit → fee · balance, and appends the debt segment only when debt
            // is above zero.
            Text(
                text = "${signedProfit(p.month_profit)} → ${money(p.month_fee)} · баланс ${money(p.balance)}" +
                    if (p.debt > 0) " · долг ${money(p.debt)}" else "",
                color = TextMuted,
                style = TextStyle(fontFamily = ShareTechMono, fontSize = 11.sp)
            )
        }
        Spacer(Modifier.width(10.dp))
        // The first matching case wins, so a suspended person with debt shows stopped, and a free
        // person with debt shows owes.
        val (word, color) = when {
            p.suspended -> "остановлен" to NeonRed
            p.debt > 0 -> "должен" to NeonAmber
            p.is_free -> "бесплатно" to TextMuted
            else -> "платит" to NeonGreen
        }
        Text(word, color = color, style = TextStyle(fontFamily = Montserrat, fontSize = 11.sp))
    }
}

/**
 * Holds the reason and amount inputs for one person and checks them locally before giving onAct a
 * suspend call built from repo and this person.
 */
@Composable
private fun PersonPanel(p: AdminMoneyPersonDto, onAct: ((suspend () -> ApiResult<AdminAnswerDto>)) -> Unit) {
    val repo = rememberBotRepository()
    // Keyed on login so the inputs reset if this slot shows another person; collapsing the row
    // also drops them. The holder itself goes to the admin calls.
    val reasonState = remember(p.login) { mutableStateOf("") }
    var reason by reasonState
    var amount by remember(p.login) { mutableStateOf("") }
    var hint by remember(p.login) { mutableStateOf<String?>(null) }

    Column(Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 10.dp)) {
        MoneyLine("Почта MEXC", if (p.mexc_email.isBlank()) "не указана" else p.mexc_email,
            color = if (p.mexc_email.isBlank()) NeonAmber else TextSecondary)
        MoneyLine("Бесплатно до", p.free_until?.let { localDate(it) } ?: "—")
        MoneyLine("Доход за 30 дней", money(p.month_rate) + " USDT", strong = false)
        MoneyLine(
            "Хватит баланса",
            p.months_covered?.let { "≈ $it мес." } ?: "—",
            strong = false
        )

        Gap(10)
        NeonTextField(
            value = reason,
            onValueChange = { reason = it; hint = null },
            placeholder = "причина — её увидит человек"
        )

        // ── дни ───────────────────────────────────────────────────────────────
        Gap(10)
        Caps("бесплатные дни")
        Gap(6)
        ButtonRow {
            // Three fixed steps; 30 is labelled +30 and -7 already carries its minus sign.
            listOf(30, 7, -7).forEach { d ->
                val label = if (d > 0) "+$d" else "$d"
                // A reason is required for every day change, including adding days.
                ActionButton(
                    text = label,
                    accent = if (d > 0) NeonGreen else NeonRed,
                    modifier = Modifier.weight(1f),
                    onClick = {
                        if (reason.isBlank()) hint = "Сначала напиши причину"
                        else onAct { adminDaysPerson(repo, p, d, reasonState) }
                    }
                )
            }
        }

        // ── баланс ────────────────────────────────────────────────────────────
        Gap(12)
        Caps("баланс")
        Gap(6)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                NeonTextField(
                    value = amount,
                    onValueChange = { amount = it; hint = null },
                    placeholder = "сумма, можно с минусом",
                    keyboardType = KeyboardType.Text
                )
            }
            Spacer(Modifier.width(10.dp))
            ActionButton(
                text = "Применить",
                onClick = {
                    val v = amount.replace(',', '.').replace('−', '-').toDoubleOrNull()
                    when {
                        // The amount is checked before the reason, so an empty form asks for the
                        // sum first; zero is treated as no amount.
                        v == null || v == 0.0 -> hint = "Укажи сумму"
                        reason.isBlank() -> hint = "Сначала напиши причину"
                        else -> onAct { adminCreditPerson(repo, p, v, reasonState) }
                    }
                }
            )
        }

        // ── стоп ──────────────────────────────────────────────────────────────
        Gap(12)
        // The same button toggles: stopping requires a reason, while allowing trading again sends
        // without one.
        ActionButton(
            text = if (p.suspended) "Разрешить торговлю" else "Остановить торговлю",
            accent = if (p.suspended) NeonGreen else NeonRed,
            modifier = Modifier.fillMaxWidth(),
            onClick = {
                if (!p.suspended && reason.isBlank()) hint = "Сначала напиши причину"
                else onAct { adminSuspendPerson(repo, p, reasonState) }
            }
        )
        // The hint comes only from local checks and is cleared as soon as either text field
        // changes.
        if (hint != null) {
            Gap(8)
            Text(
                text = hint!!,
                color = NeonAmber,
                style = TextStyle(fontFamily = Montserrat, fontSize = 12.sp)
            )
        }
        Gap(6)
        // Shown under every open panel regardless of which action, if any, was taken.
        Text(
            text = "Любая правка попадает в историю человека и видна ему.",
            color = TextMuted,
            style = TextStyle(fontFamily = Montserrat, fontSize = 10.sp)
        )
    }
}
