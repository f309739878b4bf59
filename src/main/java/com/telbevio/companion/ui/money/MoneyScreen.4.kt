package com.telbevio.companion.ui.money

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp
import com.telbevio.companion.data.api.MoneyStateDto
import com.telbevio.companion.ui.components.NeonTextField
import com.telbevio.companion.ui.components.rememberBotRepository
import com.telbevio.companion.ui.theme.NeonAmber
import com.telbevio.companion.ui.theme.NeonCyan
import com.telbevio.companion.ui.theme.NeonGreen
import com.telbevio.companion.ui.theme.NeonRed
import com.telbevio.companion.ui.theme.TextMuted
import com.telbevio.companion.ui.theme.TextSecondary
import com.telbevio.companion.ui.theme.Montserrat
import kotlinx.coroutines.launch

@Composable
private fun TopupPage(s: MoneyStateDto, onChanged: () -> Unit) {
    val ctx = LocalContext.current
    // «Нет возвратов» — закрепляем один раз на устройстве.
    val accepted = remember { mutableStateOf(noReturnAccepted(ctx)) }
    if (!accepted.value) {
        // Returning early means none of the payment UI composes until the no-returns gate has been
        // accepted.
        NoReturnGate(s) { acceptNoReturn(ctx); accepted.value = true }
        return
    }
    val repo = rememberBotRepository()
    val scope = rememberCoroutineScope()
    var amount by remember { mutableStateOf("") }
    var txid by remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val answer = remember { mutableStateOf<Pair<Boolean, String>?>(null) }

    // While a debt exists it is shown instead of the prepay limit from can_topup.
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
    val kc = s.pay_exchange == "kucoin"
    // Any exchange value other than "bybit" or "kucoin" falls through to the MEXC fields.
    val payUid = if (by) s.bybit_pay_uid else if (kc) s.kucoin_pay_uid else s.pay_uid
    // У Bybit адреса нет — зачисление только по UID.
    val payWallet = if (by) "" else if (kc) s.kucoin_pay_wallet else s.pay_wallet
    // Bybit leaves wallet and network blank, so the on-chain card below is hidden for it.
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
        CopyField(if (by) "UID получателя Bybit" else if (kc) "UID получателя KuCoin" else "номер аккаунта MEXC", payUid, true)
        Gap(12)
        val payHint = when {
            by -> "После перевода обязательно нажми «Я перевёл» и укажи сумму — так деньги найдут тебя."
            kc -> if (s.payer_uid.isNotBlank())
                "Переводи со своего аккаунта UID ${s.payer_uid} — по нему мы тебя узнаем."
            else "Переводи с того аккаунта KuCoin, чей ключ стоит в профиле."
            s.mexc_email.isNotBlank() -> "Переводи с аккаунта ${s.mexc_email} — по этой почте мы тебя узнаем."
            else -> "Укажи почту своего аккаунта MEXC на экране «Мой счёт» — иначе перевод придётся зачислять вручную."
        }
        Text(payHint,
            color = if (by || (!kc && s.mexc_email.isBlank())) NeonAmber else TextMuted,
            style = TextStyle(fontFamily = Montserrat, fontSize = 11.sp, lineHeight = 16.sp))

        Hairline()
        Caps("уже перевёл?")
        Gap(8)
        // Any edit clears the last answer so a stale success or error note doesn't sit next to new
        // input.
        NeonTextField(amount, { amount = it; answer.value = null }, "сколько перевёл, USDT",
            enabled = !busy.value, keyboard = KeyboardType.Decimal)
        Gap(10)
        // Accepts a decimal comma, so "12,5" parses as 12.5. Unparseable or empty text gives null,
        // which keeps the button disabled.
        val amt = amount.replace(',', '.').toDoubleOrNull()
        ActionButton("Я перевёл", {
            // Re-checks amt here even though the button is already disabled for null or
            // non-positive amounts.
            if (amt != null) { busy.value = true
                scope.launch { sendTopup(repo, amt, onChanged, answer, busy) } }
        }, modifier = Modifier.fillMaxWidth(), NeonGreen, true, enabled = !busy.value && (amt ?: 0.0) > 0.0)
        Gap(6)
        Text("Так деньги точно найдут тебя, даже если у кого-то похожая почта.",
            color = TextMuted, style = TextStyle(fontFamily = Montserrat, fontSize = 10.sp))
    }
    Gap()

    // ② запасной способ — перевод USDT по сети; показываем, только если есть адрес.
    if (payWallet.isNotBlank()) {
        GlassCard {
        Caps("② переводом usdt по сети")
        Gap(10)
        MoneyLine("Сеть", payNetwork.ifBlank { "—" }, NeonCyan)
        Gap(6)
        CopyField("адрес", payWallet)
        Gap(10)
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
        // Only enabled once the trimmed TxID is at least 8 characters and nothing is in flight.
        ActionButton("Указать перевод", {
            // Busy is set before the launch so both inputs and buttons disable at once, blocking a
            // second submit while the request runs.
            busy.value = true
            scope.launch { confirmTopup(repo, onChanged, txid, answer, busy) }
        }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value && txid.trim().length >= 8)
        }
    }

    // The Boolean picks green for success and red for failure.
    answer.value?.let { (ok, text) -> Gap(); Note(text, if (ok) NeonGreen else NeonRed) }
}
