/*
 * Shows the user's billing account: the balance or free period, the current month's earnings and
 * service share, how to top up, the closed deals by month, and the list of account movements.
 * MoneyScreen loads the state through the repository and holds the current page, the loaded state,
 * a load error and a reload counter. It passes these, with a page setter and a reload callback, to
 * MoneyScreenContent, which is left to choose what to render. Before any top-up details appear,
 * TopupPage shows a no-refund gate whose acceptance is saved once in SharedPreferences. DealsPage
 * and MovesPage each fetch their own data with their own LaunchedEffect instead of using the
 * shared state.
 */
package com.telbevio.companion.ui.money

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telbevio.companion.data.ApiResult
import com.telbevio.companion.data.api.MoneyDealsDto
import com.telbevio.companion.data.api.MoneyMovementDto
import com.telbevio.companion.data.api.MoneyStateDto
import com.telbevio.companion.ui.components.NeonBackground
import com.telbevio.companion.ui.components.NeonTextField
import com.telbevio.companion.ui.components.rememberBotRepository
import com.telbevio.companion.ui.theme.Montserrat
import com.telbevio.companion.ui.theme.NeonAmber
import com.telbevio.companion.ui.theme.NeonCyan
import com.telbevio.companion.ui.theme.NeonGreen
import com.telbevio.companion.ui.theme.NeonRed
import com.telbevio.companion.ui.theme.Orbitron
import com.telbevio.companion.ui.theme.ShareTechMono
import com.telbevio.companion.ui.theme.TextMuted
import com.telbevio.companion.ui.theme.TextPrimary
import com.telbevio.companion.ui.theme.TextSecondary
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
import com.telbevio.companion.util.localDate
import com.telbevio.companion.util.localDayTime
import java.time.LocalDate
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Key of the boolean that records the no-refund acknowledgement; noReturnAccepted reads it and
 * acceptNoReturn sets it.
 */
private const val KEY_NO_RETURN = "no_return_accepted"
/**
 * Name of the preferences file that holds the flag; both helpers open it in MODE_PRIVATE, so the
 * flag is kept per device and per app install, not per account.
 */
private const val PREFS = "billing"

// ── Локальный флаг «я принял условие без возврата» ───────────────────────────
//
// Сохраняется в SharedPreferences — следующий запуск не будет спрашивать повторно.
private fun noReturnAccepted(ctx: Context): Boolean =
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getBoolean(KEY_NO_RETURN, false)

/**
 * Writes true with apply(), which updates the in-memory preferences at once and saves to disk in
 * the background; no code here writes false, so once set the gate stays passed until app data is
 * cleared.
 */
private fun acceptNoReturn(ctx: Context) {
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit().putBoolean(KEY_NO_RETURN, true).apply()
}

/**
 * Root of the screen: owns the loaded billing state and the current page, reloads on request, and
 * wraps everything in a background and a selection container.
 */
@Composable
fun MoneyScreen(
    padding: PaddingValues,
    isAdmin: Boolean,
    onBack: () -> Unit,
) {
    val repo = rememberBotRepository()
    val scope = rememberCoroutineScope()

    // Starts on MAIN; remember keeps the page across recompositions, but not when the screen
    // leaves composition.
    var page by remember { mutableStateOf(Page.MAIN) }
    // Stays null until the first successful load; an error never clears it, so a later failed
    // reload keeps the old figures on screen.
    var money by remember { mutableStateOf<MoneyStateDto?>(null) }
    // Only ever set while money is null, because of the check in the Error branch below.
    var error by remember { mutableStateOf<String?>(null) }
    // Reload counter; its value carries no meaning of its own, it only serves as the key of the
    // load effect.
    var reloadTick by remember { mutableIntStateOf(0) }

    // Runs on first composition and again whenever reloadTick changes; a change during a running
    // load cancels that coroutine and starts a fresh call to billing().
    LaunchedEffect(reloadTick) {
        when (val r = repo.billing()) {
            is ApiResult.Success -> {
                // A successful load replaces the state and clears any earlier error, so a failure
                // followed by a success ends up showing data.
                money = r.data
                error = null
            }
            is ApiResult.Error -> {
                // Keep showing the last loaded state instead of an error.
                if (money == null) error = r.message
            }
        }
    }
    // Each call bumps the counter, e.g. 0 to 1, which restarts the effect above and issues one
    // more billing() request.
    val reload: () -> Unit = { reloadTick += 1 }

    // Кнопка «Назад» internal-страниц возвращает на главную биллинга.
    BackHandler(enabled = page != Page.MAIN) { page = Page.MAIN }
    // The BackHandler above is enabled only off MAIN, so on the main page the back press is not
    // intercepted here and goes on to the outer handlers and onBack's owner.
    NeonBackground(showGrid = false) {
        // Makes the text drawn inside selectable by long-press, so figures and payment details can
        // be copied.
        SelectionContainer {
            // setPage is the only way the pages switch pages; error and a null money are both
            // handed over, and deciding between an error, a loading view and a page is up to the
            // callee.
            MoneyScreenContent(
                padding = padding,
                onBack = onBack,
                isAdmin = isAdmin,
                reload = reload,
                page = page,
                setPage = { page = it },
                money = money,
                error = error,
            )
        }
    }
}

// ── экраны ──

@Composable
internal fun MainPage(
    s: MoneyStateDto,
    isAdmin: Boolean,
    onPage: (Page) -> Unit,
    onSaved: () -> Unit,
) {
    // The email card is placed first, and only while the server reports need_mexc_email; onSaved
    // is passed through unchanged.
    if (s.need_mexc_email) {
        EmailCard(onSaved)
        Gap()
    }

    HeroCard {
        // is_free selects both the caption and the body of the hero card: a free-period end date,
        // or the balance in large digits.
        Caps(if (s.is_free) "бесплатный период" else "на счету")
        Gap(12)
        if (s.is_free) {
            Text(
                "до ${localDate(s.free_until)}",
                color = textPrimary,
                style = TextStyle(
                    fontFamily = ShareTechMono,
                    fontSize = 34.sp,
                    letterSpacing = 1.sp,
                ),
            )
            Gap(8)
            // During the free period a positive balance is shown with a note that charges start
            // afterwards; a balance of zero or below shows that no share is being charged yet.
            Text(
                if (s.balance > 0)
                    "на счету ${money(s.balance)} USDT — начнут списываться после"
                else "доля сервиса пока не списывается",
                color = textMuted,
                textAlign = TextAlign.Center,
                style = TextStyle(fontFamily = Montserrat, fontSize = 12.sp),
            )
        } else {
            // Bottom alignment together with the 8 dp bottom padding on the label sets the small
            // USDT unit low, beside the large number.
            Row(verticalAlignment = Alignment.Bottom) {
                Text(
                    money(s.balance),
                    color = textPrimary,
                    style = TextStyle(fontFamily = ShareTechMono, fontSize = 44.sp),
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    "USDT",
                    modifier = Modifier.padding(bottom = 8.dp),
                    color = textMuted,
                    style = TextStyle(
                        fontFamily = Orbitron,
                        fontSize = 11.sp,
                        letterSpacing = 2.sp,
                    ),
                )
            }
            Gap(6)
            // A null months_covered shows the fallback text; otherwise fmtMonths formats it, e.g.
            // 2.345 gives "2.3 мес." and 12.4 gives "12 мес.", while 9.96 is below 10 and so
            // prints as "10.0 мес.".
            Text(
                s.months_covered?.let { "хватит примерно на ${fmtMonths(it)}" }
                    ?: "доля сервиса пока не набежала",
                color = textSecondary,
                style = TextStyle(fontFamily = Montserrat, fontSize = 13.sp),
            )
        }
    }
    Gap()

    // Сообщение, если торговля остановлена.
    if (s.suspended) {
        // Shown whenever trading is suspended; a null suspend_reason falls back to the fixed "Счёт
        // не оплачен." before the common explanation.
        Note(
            (s.suspend_reason ?: "Счёт не оплачен.") +
                " Начатые сделки бот доведёт до продажи, твои монеты никто не продаёт." +
                " Оплатишь — торговля включится сама в течение минуты.",
            neonRed,
            "Новые покупки остановлены",
        )
        Gap()
    }
    // Any positive debt gets a warning and a filled pay button; the due date is prefixed only when
    // due_at is present.
    if (s.debt > 0) {
        Note(
            (s.due_at?.let { "Оплатить до ${localDate(it)}. " } ?: "") +
                "Если не оплатить, бот перестанет покупать новое. Начатые сделки доведёт до продажи — монеты останутся при тебе.",
            neonAmber,
            "К оплате ${money(s.debt)} USDT",
        )
        Gap(10)
        // Leads to the same TOPUP page as the general top-up button, where a positive debt changes
        // the note shown at the top.
        ActionButton(
            "Оплатить",
            { onPage(Page.TOPUP) },
            Modifier.fillMaxWidth(),
            accent = neonAmber,
            filled = true,
        )
        Gap()
    }

    // Current-month card: the profit is signed and coloured by sign, and the fee lines depend on
    // is_free.
    GlassCard {
        Caps("${monthWord(s.month_label)} · идёт")
        Gap(8)
        MoneyLine("Заработано ботом", "${signedProfit(s.month_profit)} USDT", signColor(s.month_profit))
        // In the free period the fee is shown only as what it would have been, followed by a fixed
        // zero amount due; otherwise the fee is shown with the date rule for when it is charged.
        if (s.is_free) {
            MoneyLine("Доля сервиса была бы, ${s.fee_rate_pct}%", "${money(s.month_fee)} USDT", strong = false)
            Hairline()
            MoneyLine("С тебя", "0.00 USDT", color = neonGreen)
        } else {
            MoneyLine(
                "Доля сервиса, ${s.fee_rate_pct}%",
                "${money(s.month_fee)} USDT",
                note = "спишется 1-го числа следующего месяца",
            )
        }
    }
    Gap()

    // The projection note appears only when the server sends a warning object; every number comes
    // from it, and none is computed here.
    s.warning?.let { w ->
        Note(
            "За 30 дней бот заработал ${money(w.month_rate)} USDT, значит доля за месяц выйдет около ${money(w.expected_fee)}. На счету ${money(w.balance)} — не хватит примерно ${money(w.short_by)}.\n\n" +
                "Ничего страшного: первого числа придёт обычный счёт, и будет неделя на оплату. Бот работает как обычно.",
            neonAmber,
            "Ты стал зарабатывать больше",
        )
        Gap()
    }

    // Top-up is reachable here whether or not there is a debt.
    ActionButton("Пополнить", { onPage(Page.TOPUP) }, Modifier.fillMaxWidth(), filled = true)
    Gap(10)
    // Both buttons get weight 1f, so they split the row width equally.
    ButtonRow {
        ActionButton("Мои сделки", { onPage(Page.DEALS) }, Modifier.weight(1f))
        ActionButton("Движения", { onPage(Page.MOVES) }, Modifier.weight(1f))
    }
    Gap(10)
    ActionButton(
        "📊  Отчёт за месяц",
        { onPage(Page.REPORT) },
        Modifier.fillMaxWidth(),
        accent = neonGreen,
    )
    Gap()
    // day_boundary is shown as sent, inside the sentence about how days and months are counted.
    Text(
        "Сутки и месяцы считаются по ${s.day_boundary}. Месяц без прибыли — не списывается ничего.",
        color = textMuted,
        style = TextStyle(fontFamily = Montserrat, fontSize = 11.sp, lineHeight = 16.sp),
    )

    // The admin entry is composed only for admins; other users never see the ADMIN route here.
    if (isAdmin) {
        Gap(26)
        ActionButton(
            "Деньги — все люди",
            { onPage(Page.ADMIN) },
            Modifier.fillMaxWidth(),
            accent = neonAmber,
        )
    }
}

/** Преобразует количество месяцев в понятную строку. */
private fun fmtMonths(m: Double) =
    if (m >= 10) "${"%.0f".format(Locale.US, m)} мес." else "${"%.1f".format(Locale.US, m)} мес."

/**
 * Collects the exchange account email; it has its own repository handle and scope, and its state
 * resets whenever the card leaves composition.
 */
@Composable
private fun EmailCard(onSaved: () -> Unit) {
    val repo = rememberBotRepository()
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf<String?>(null) }

    GlassCard(neonAmber) {
        Caps("почта аккаунта MEXC", neonAmber)
        Gap(8)
        Text(
            "По ней мы узнаём, что перевод пришёл от тебя, и зачисляем его сами. " +
                "Без неё оплату придётся зачислять вручную.",
            color = textSecondary,
            style = TextStyle(fontSize = 12.sp, fontFamily = montserrat, lineHeight = 18.sp)
        )
        Gap(12)
        // Editing clears the previous server message; the field is locked while a save is in
        // flight.
        NeonTextField(
            value = email,
            onValueChange = { email = it; msg = null },
            placeholder = "почта или телефон от MEXC",
            keyboardType = KeyboardType.Email,
            enabled = !busy
        )
        Gap(10)
        // busy is set before the coroutine starts, and the button is enabled only when not busy
        // and the text is not blank, so each save waits for the previous one.
        ActionButton(
            text = if (busy) "Сохраняю…" else "Сохранить",
            onClick = {
                busy = true
                scope.launch {
                    // The input is trimmed before saving; the button's isNotBlank check ensures
                    // the trimmed value is never empty.
                    when (val r = repo.setMexcEmail(email.trim())) {
                        is ApiResult.Success -> {
                            // The server's detail text is shown in both cases; onSaved fires only
                            // when the server marks the value as accepted, so a rejected value
                            // keeps the card up with the reason.
                            msg = r.data.detail
                            if (r.data.accepted) onSaved()
                        }
                        is ApiResult.Error -> msg = r.message
                    }
                    // Reset after either branch, which unlocks the field and the button for
                    // another try.
                    busy = false
                }
            },
            modifier = Modifier.fillMaxWidth(),
            accent = neonAmber,
            true,
            enabled = !busy && email.isNotBlank()
        )
        // The message line is composed only when there is something to say.
        msg?.let {
            Gap(8)
            Text(
                it,
                color = textSecondary,
                style = TextStyle(fontSize = 12.sp, fontFamily = montserrat)
            )
        }
    }
}

/**
 * Top-up page: first the no-refund gate, then the payment details for the configured exchange and
 * two ways to report a transfer, with the result shown at the bottom.
 */
@Composable
internal fun TopupPage(s: MoneyStateDto, onChanged: () -> Unit) {
    // The flag is read from preferences only once, inside remember, not on each recomposition.
    val ctx = LocalContext.current
    // «Нет возвратов» — закрепляем один раз на устройстве.
    val accepted = remember { mutableStateOf(noReturnAccepted(ctx)) }
    // The early return means none of the fields below exist until the gate is accepted.
    if (!accepted.value) {
        // Saves the flag first, then flips the local state, so the gate is replaced in this
        // composition without reading preferences again.
        NoReturnGate(s) { acceptNoReturn(ctx); accepted.value = true }
        return
    }
    val repo = rememberBotRepository()
    val scope = rememberCoroutineScope()
    var amount by remember { mutableStateOf("") }
    var txid by remember { mutableStateOf("") }
    // Kept as State objects rather than delegated vars because they are handed to topupBillingSent
    // and topupBillingClaim, which get the objects themselves.
    val busy = remember { mutableStateOf(false) }
    // Holds a success flag and a text; it is cleared whenever either input changes, so an old
    // result never sits under new input.
    val answer = remember { mutableStateOf<Pair<Boolean, String>?>(null) }

    // With a debt the note speaks only of the debt; otherwise it shows the can_topup limit.
    if (s.debt > 0) {
        Note(
            "Счёт к оплате — ${money(s.debt)} USDT. Его можно оплатить всегда и полностью, " +
                "независимо от ограничения на оплату вперёд.",
            NeonAmber,
        )
    } else {
        Note(
            "Сейчас можно положить до ${money(s.can_topup)} USDT — это три месяца по твоему доходу. " +
                "Платить вперёд необязательно: можно раз в месяц по счёту.",
        )
    }
    Gap(18)

    // Реквизиты зависят от биржи оператора: Bybit, KuCoin или MEXC.
    val by = s.pay_exchange == "bybit"
    // Trace: pay_exchange "kucoin" makes kc true and picks the kucoin_pay_* fields; "bybit" picks
    // bybit_pay_uid with an empty wallet and network; any other value uses pay_uid, pay_wallet and
    // pay_network.
    val kc = s.pay_exchange == "kucoin"
    val payUid = if (by) s.bybit_pay_uid else if (kc) s.kucoin_pay_uid else s.pay_uid
    // У Bybit адреса нет — зачисление только по UID.
    val payWallet = if (by) "" else if (kc) s.kucoin_pay_wallet else s.pay_wallet
    val payNetwork = if (by) "" else if (kc) s.kucoin_pay_network else s.pay_network

    // ① основной способ — внутренний перевод на бирже.
    GlassCard {
        Caps("① быстро и без комиссии")
        Gap(6)
        Text(
            text = when {
                by -> "Перевод внутри Bybit на этот UID: Активы → Вывод → USDT → «Внутренний перевод» пользователю Bybit. " +
                    "Сеть не нужна, комиссии нет, деньги придут сразу."
                kc -> "Перевод внутри KuCoin на этот UID: вывод USDT → внутренний перевод пользователю KuCoin " +
                    "(Internal Transfer). Сеть не нужна, деньги придут за минуту."
                else -> "Перевод внутри MEXC на этот номер. Сеть не нужна, деньги придут за минуту."
            },
            color = TextSecondary,
            style = TextStyle(fontFamily = Montserrat, fontSize = 12.sp, lineHeight = 18.sp),
        )
        Gap(12)
        // The label follows the same three-way choice as payUid, so the label and the value always
        // come from the same branch.
        CopyField(if (by) "UID получателя Bybit" else if (kc) "UID получателя KuCoin" else "номер аккаунта MEXC", payUid, true)
        Gap(12)
        // For the kucoin branch the hint depends on payer_uid, and for the default branch on
        // mexc_email; the bybit hint is fixed.
        val payHint = when {
            by -> "После перевода обязательно нажми «Я перевёл» и укажи сумму — так деньги найдут тебя."
            kc -> if (s.payer_uid.isNotBlank())
                "Переводи со своего аккаунта UID ${s.payer_uid} — по нему мы тебя узнаем."
            else "Переводи с того аккаунта KuCoin, чей ключ стоит в профиле."
            s.mexc_email.isNotBlank() -> "Переводи с аккаунта ${s.mexc_email} — по этой почте мы тебя узнаем."
            else -> "Укажи почту своего аккаунта MEXC на экране «Мой счёт» — иначе перевод придётся зачислять вручную."
        }
        // Amber marks the hints that ask for action: the bybit branch, or the default branch when
        // mexc_email is blank; all others are muted.
        Text(payHint,
            color = if (by || (!kc && s.mexc_email.isBlank())) NeonAmber else TextMuted,
            style = TextStyle(fontFamily = Montserrat, fontSize = 11.sp, lineHeight = 16.sp))

        Hairline()
        Caps("уже перевёл?")
        Gap(8)
        // Decimal keyboard; the text is parsed below rather than checked here.
        NeonTextField(amount, { amount = it; answer.value = null }, "сколько перевёл, USDT",
            enabled = !busy.value, keyboardType = KeyboardType.Decimal)
        Gap(10)
        // A comma is accepted as the decimal mark, e.g. "12,5" becomes 12.5; text that cannot be
        // parsed gives null.
        val amt = amount.replace(',', '.').toDoubleOrNull()
        // The button is enabled only for an amount above zero, and the null check in the click
        // handler repeats that guard before busy is set.
        ActionButton("Я перевёл", {
            if (amt != null) { busy.value = true
                scope.launch { topupBillingSent(repo, amt, onChanged, answer, busy) } }
        }, modifier = Modifier.fillMaxWidth(), NeonGreen, true, enabled = !busy.value && (amt ?: 0.0) > 0.0)
        Gap(6)
        Text("Так деньги точно найдут тебя, даже если у кого-то похожая почта.",
            color = TextMuted, style = TextStyle(fontFamily = Montserrat, fontSize = 10.sp))
    }
    Gap()

    // ② запасной способ — перевод USDT по сети; показываем, только если есть адрес.
    if (payWallet.isNotBlank()) {
        // Composed only when a wallet address exists; the bybit branch always has an empty wallet,
        // so it never shows this card.
        GlassCard {
        Caps("② переводом usdt по сети")
        Gap(10)
        // A blank network shows a dash instead of empty text.
        MoneyLine("Сеть", payNetwork.ifBlank { "—" }, NeonCyan)
        Gap(6)
        CopyField("адрес", payWallet)
        Gap(10)
        // The warning quotes payNetwork exactly as used for the line above.
        Note("Только сеть $payNetwork. Отправишь в другой — деньги потеряются, вернуть их нельзя.", NeonRed)
        Hairline()
        Caps("отправил по сети?")
        Gap(6)
        Text("По сети отправителя не видно — вставь номер перевода (TxID) из истории.",
            color = TextMuted, style = TextStyle(fontFamily = Montserrat, fontSize = 11.sp, lineHeight = 16.sp))
        Gap(8)
        NeonTextField(txid, { txid = it; answer.value = null }, "номер перевода",
            enabled = !busy.value)
        Gap(10)
        // Enabled once the trimmed text has at least 8 characters, e.g. 7 keeps it disabled; the
        // untrimmed txid is what gets passed on.
        ActionButton("Указать перевод", {
            busy.value = true
            scope.launch { topupBillingClaim(repo, onChanged, txid, answer, busy) }
        }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value && txid.trim().length >= 8)
        }
    }

    // Placed after both cards, so the result shows at the bottom whichever method was used; green
    // for success, red otherwise.
    answer.value?.let { (ok, text) -> Gap(); Note(text, if (ok) NeonGreen else NeonRed) }
}

// Explains that topped-up money cannot be withdrawn; "continue" stays disabled until the user ticks the checkbox.
@Composable
private fun NoReturnGate(s: MoneyStateDto, onAccept: () -> Unit) {
    // Not saved anywhere: leaving the gate before pressing continue unticks it.
    var checked by remember { mutableStateOf(false) }
    GlassCard(accent = neonAmber) {
        Caps("прежде чем пополнять", color = neonAmber)
        Gap(12)
        Bullet("Деньги со счёта уходят только на долю сервиса — ${s.fee_rate_pct}% от того, что бот заработал.")
        Bullet("Вывести их обратно нельзя. Пополнил — значит оплатил сервис вперёд.", strong = true)
        Bullet("Месяц без прибыли — не списывается ничего. Баланс не сгорает и срока не имеет.")
        Bullet("Пополнять вперёд необязательно: можно платить раз в месяц по счёту.")
        Bullet("Сейчас можно положить до ${money(s.can_topup)} USDT — это три месяца по твоему доходу.")
        Gap(8)
        // The whole row is clickable, so tapping the label toggles the box too; the checkbox keeps
        // its own handler for direct taps.
        Row(
            Modifier.fillMaxWidth().clickable { checked = !checked },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Checkbox(
                checked = checked,
                onCheckedChange = { checked = it },
                colors = CheckboxDefaults.colors(checkedColor = neonAmber, uncheckedColor = textMuted, checkmarkColor = Color.Black),
            )
            Text(
                "Понял: вывести обратно нельзя",
                color = textPrimary, style = TextStyle(fontSize = 13.sp, fontFamily = montserrat),
            )
        }
        Gap(10)
        // Enabled only while ticked; onAccept is what saves the acknowledgement.
        ActionButton(
            text = "Продолжить", onClick = onAccept, modifier = Modifier.fillMaxWidth(),
            accent = neonAmber, filled = true, enabled = checked,
        )
    }
}

/*
 * A bullet mark followed by a line of text; strong lines are brighter and semi-bold.
 */
@Composable
private fun Bullet(text: String, strong: Boolean = false) {
    // Top alignment keeps the bullet level with the first line when the text wraps.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 5.dp),
        verticalAlignment = Alignment.Top
    ) {
        Text(
            "•",
            color = NeonAmber,
            style = TextStyle(fontSize = 13.sp, fontFamily = Montserrat)
        )
        Spacer(Modifier.width(10.dp))
        Text(
            text,
            color = if (strong) TextPrimary else TextSecondary,
            style = TextStyle(
                fontSize = 13.sp,
                fontWeight = if (strong) FontWeight.SemiBold else FontWeight.Normal,
                fontFamily = Montserrat,
                lineHeight = 19.sp
            )
        )
    }
}

/**
 * Closed deals for one calendar month, with arrows to change the month and tap-to-expand detail
 * for each deal.
 */
@Composable
internal fun DealsPage(s: MoneyStateDto) {
    val repo = rememberBotRepository()
    // Remembered once, so while the page stays open the "current month" limit does not move even
    // if the date changes.
    val now = remember { LocalDate.now() }
    // Pair of year and month number, starting at the current month; changing it restarts the load
    // below.
    var ym by remember { mutableStateOf(now.year to now.monthValue) }
    var data by remember { mutableStateOf<MoneyDealsDto?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    var openDealIdx by remember { mutableStateOf<Int?>(null) }
    LaunchedEffect(ym) {
        // Clears the old month's data and the expanded row before loading, so the loading text
        // shows and a stale index cannot open a row of the new list.
        data = null; err = null; openDealIdx = null
        when (val r = repo.billingDeals(ym.first, ym.second)) {
            is ApiResult.Success -> data = r.data
            is ApiResult.Error -> err = r.message
        }
    }
    // Переключатель месяца. В будущее не листаем.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        MonthArrow("‹") {
            val (y, m) = ym
            // Going back from month 1 wraps to month 12 of the previous year; other months just go
            // down by one.
            ym = if (m == 1) (y - 1) to 12 else y to (m - 1)
        }
        // The pair is formatted as a two-digit month, a dot and the year, e.g. month 3 gives "03."
        // then the year, before monthWord turns it into a label.
        Text(monthWord("%02d.%d".format(ym.second, ym.first)), color = textPrimary,
            style = TextStyle(fontFamily = orbitron, fontSize = 13.sp, letterSpacing = 2.sp),
            modifier = Modifier.weight(1f), textAlign = TextAlign.Center)
        // The forward arrow is disabled only in the current month, which is the start point, so
        // the view never moves past it.
        val isNow = ym.first == now.year && ym.second == now.monthValue
        MonthArrow("›", enabled = !isNow) {
            val (y, m) = ym
            // Forward from month 12 wraps to month 1 of the next year.
            ym = if (m == 12) (y + 1) to 1 else y to (m + 1)
        }
    }
    Gap()
    val d = data
    when {
        // The error is checked first, so it wins over both loading and data.
        err != null -> Note(err ?: "", neonRed)
        d == null -> Quiet("Загружаю…")
        else -> {
            GlassCard {
                MoneyLine("Итого за месяц", signedProfit(d.profit) + " USDT",
                    color = signColor(d.profit))
                MoneyLine("Сделок", "${d.count}", strong = false)
                Hairline()
                MoneyLine("Доля сервиса, ${s.fee_rate_pct}%",
                    "${money(d.fee)} USDT")
                Gap(4)
                Text("Сложи сам — должно сойтись. Это и есть число, с которого считается доля.",
                    color = textMuted,
                    style = TextStyle(fontFamily = montserrat, fontSize = 10.sp, lineHeight = 15.sp))
            }
            Gap()
            // The totals card is shown even when the month has no deals; only the list is replaced
            // by the quiet text.
            if (d.deals.isEmpty()) Quiet("В этом месяце закрытых сделок нет")
            else {
                GlassCard {
                    d.deals.forEachIndexed { i, x ->
                        // Нажатие раскрывает или сворачивает подробности сделки.
                        Column(Modifier.fillMaxWidth()
                            .clickable { openDealIdx = if (openDealIdx == i) null else i }
                            .padding(vertical = 9.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(localDayTime(x.closed_at), color = textMuted,
                                    style = TextStyle(fontFamily = shareTechMono, fontSize = 12.sp))
                                Spacer(Modifier.width(12.dp))
                                // PSC-сделки помечаются.
                                val label = x.pair + if (x.kind == "psc") "  · PSC" else ""
                                Text(label, color = textSecondary,
                                    style = TextStyle(fontFamily = montserrat, fontSize = 13.sp),
                                    modifier = Modifier.weight(1f))
                                Text(signedProfit(x.net_usdt), color = signColor(x.net_usdt),
                                    style = TextStyle(fontFamily = shareTechMono, fontSize = 14.sp))
                            }
                            if (openDealIdx == i) {
                                Gap(6)
                                // Количество и цена продажи — только те поля, что пришли.
                                val qtyStr = x.amount?.let { "Количество: ${"%.6f".format(Locale.US, it)}" }
                                val priceStr = x.price?.let { "Цена продажи: ${"%.6f".format(Locale.US, it)}" }
                                val detail = listOfNotNull(qtyStr, priceStr).joinToString("\n")
                                Text(detail, color = textMuted,
                                    style = TextStyle(fontFamily = shareTechMono, fontSize = 11.sp, lineHeight = 16.sp))
                            }
                        }
                        // Separators go between rows only, so n deals get n − 1 lines.
                        if (i < d.deals.lastIndex) Hairline()
                    }
                }
                Gap(8)
                Text("Показываем два знака, считаем с пятью. Нажми на сделку — увидишь точно.",
                    color = textMuted, style = TextStyle(fontFamily = montserrat, fontSize = 10.sp))
            }
        }
    }
}

// Clickable arrow symbol for switching the month; dimmed when disabled.
@Composable
private fun MonthArrow(
    symbol: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // A disabled arrow is drawn at 30% alpha and ignores taps, because enabled is passed to
    // clickable as well.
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

// Movements page: loads the billing movement list once, then shows either an error
// note, a loading or empty message, or a glass card listing each movement with a
// separator between rows.
@Composable
internal fun MovesPage() {
    val repo = rememberBotRepository()
    var rows by remember { mutableStateOf<List<MoneyMovementDto>?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so the list is fetched once each time the page enters composition, with no
    // reload from here.
    LaunchedEffect(Unit) {
        when (val r = repo.billingMovements()) {
            is ApiResult.Success -> rows = r.data
            is ApiResult.Error -> err = r.message
        }
    }
    val list = rows
    when {
        // Error first, then null for loading, then empty list, then rows.
        err != null -> Note(err ?: "", neonRed)
        list == null -> Quiet("Загружаю…")
        list.isEmpty() -> Quiet("Движений по счёту пока не было")
        else -> GlassCard {
            list.forEachIndexed { i, m ->
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            kindWord(m.kind),
                            color = textPrimary,
                            style = TextStyle(fontSize = 13.sp, fontFamily = montserrat),
                        )
                        // The reason line appears only for non-blank text.
                        if (!m.reason.isNullOrBlank()) {
                            Text(
                                m.reason,
                                color = textMuted,
                                style = TextStyle(
                                    fontSize = 11.sp,
                                    fontFamily = montserrat,
                                    lineHeight = 15.sp,
                                ),
                            )
                        }
                        Text(
                            localDayTime(m.created_at),
                            color = textMuted,
                            style = TextStyle(fontSize = 11.sp, fontFamily = shareTechMono),
                        )
                    }
                    Spacer(Modifier.width(12.dp))
                    Column(horizontalAlignment = Alignment.End) {
                        // The amount is signed and coloured by its own sign, so deposits and
                        // charges read apart at a glance.
                        Text(
                            signedMoney(m.amount_usdt),
                            color = signColor(m.amount_usdt),
                            style = TextStyle(fontSize = 15.sp, fontFamily = shareTechMono),
                        )
                        // The running balance is shown only when the movement carries one.
                        if (m.balance_after != null) {
                            Text(
                                "остаток " + money(m.balance_after),
                                color = textMuted,
                                style = TextStyle(fontSize = 10.sp, fontFamily = shareTechMono),
                            )
                        }
                    }
                }
                // As in the deals list, a separator goes after every row except the last.
                if (i < list.lastIndex) Hairline()
            }
        }
    }
}

// Display label for a money movement kind; unknown kinds are shown as is.
private fun kindWord(kind: String): String = when (kind) {
    "deposit" -> "Пополнение"
    "fee" -> "Доля сервиса"
    "adjust" -> "Поправка"
    else -> kind
}
