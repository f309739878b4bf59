package com.telbevio.companion.ui.money

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telbevio.companion.data.api.MoneyStateDto
import com.telbevio.companion.ui.theme.FiraMono
import com.telbevio.companion.ui.theme.GlowViolet
import com.telbevio.companion.ui.theme.Montserrat
import com.telbevio.companion.ui.theme.neonAmber
import com.telbevio.companion.ui.theme.neonCyan
import com.telbevio.companion.ui.theme.neonGreen
import com.telbevio.companion.ui.theme.neonRed
import com.telbevio.companion.ui.theme.Orbitron
import com.telbevio.companion.ui.theme.ShareTechMono
import com.telbevio.companion.ui.theme.textMuted
import com.telbevio.companion.ui.theme.textPrimary
import com.telbevio.companion.ui.theme.textSecondary
import com.telbevio.companion.util.localDate

// ── экраны ──

@Composable
private fun MainPage(
    s: MoneyStateDto,
    isAdmin: Boolean,
    onPage: (Page) -> Unit,
    onSaved: () -> Unit,
) {
    // The card for missing credentials comes first so it is seen before the balance.
    if (s.need_mexc_email) {
        EmailCard(onSaved)
        Gap()
    }

    HeroCard {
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
            // During the free period the balance appears only in this line; the large figure is
            // the end date instead.
            Text(
                if (s.balance > 0)
                    "на счету ${money(s.balance)} USDT — начнут списываться после"
                else "доля сервиса пока не списывается",
                color = textMuted,
                textAlign = TextAlign.Center,
                style = TextStyle(fontFamily = Montserrat, fontSize = 12.sp),
            )
        } else {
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
            // A null months_covered means there is nothing to divide by yet, so the fallback text
            // is shown.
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
        Note(
            (s.suspend_reason ?: "Счёт не оплачен.") +
                " Начатые сделки бот доведёт до продажи, твои монеты никто не продаёт." +
                " Оплатишь — торговля включится сама в течение минуты.",
            neonRed,
            "Новые покупки остановлены",
        )
        Gap()
    }
    // The debt note and its pay button appear only for a positive debt; the button opens the same
    // top-up page as the main button below.
    if (s.debt > 0) {
        Note(
            (s.due_at?.let { "Оплатить до ${localDate(it)}. " } ?: "") +
                "Если не оплатить, бот перестанет покупать новое. Начатые сделки доведёт до продажи — монеты останутся при тебе.",
            neonAmber,
            "К оплате ${money(s.debt)} USDT",
        )
        Gap(10)
        ActionButton(
            "Оплатить",
            { onPage(Page.TOPUP) },
            Modifier.fillMaxWidth(),
            color = neonAmber,
            primary = true,
        )
        Gap()
    }

    GlassCard {
        Caps("${monthWord(s.month_label)} · идёт")
        Gap(8)
        MoneyLine("Заработано ботом", "${signedProfit(s.month_profit)} USDT", signColor(s.month_profit))
        // In the free period the fee is shown for reference only and the amount due is fixed at
        // zero.
        if (s.is_free) {
            MoneyLine("Доля сервиса была бы, ${s.fee_rate_pct}%", "${money(s.month_fee)} USDT", accent = false)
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

    // The warning block is shown only when the server sends one; all its figures come from that
    // object.
    s.warning?.let { w ->
        Note(
            "За 30 дней бот заработал ${money(w.month_rate)} USDT, значит доля за месяц выйдет около ${money(w.expected_fee)}. На счету ${money(w.balance)} — не хватит примерно ${money(w.short_by)}.\n\n" +
                "Ничего страшного: первого числа придёт обычный счёт, и будет неделя на оплату. Бот работает как обычно.",
            neonAmber,
            "Ты стал зарабатывать больше",
        )
        Gap()
    }

    ActionButton("Пополнить", { onPage(Page.TOPUP) }, Modifier.fillMaxWidth(), primary = true)
    Gap(10)
    ButtonRow {
        ActionButton("Мои сделки", { onPage(Page.DEALS) }, Modifier.weight(1f))
        ActionButton("Движения", { onPage(Page.MOVES) }, Modifier.weight(1f))
    }
    Gap(10)
    ActionButton(
        "📊  Отчёт за месяц",
        { onPage(Page.REPORT) },
        Modifier.fillMaxWidth(),
        color = neonGreen,
    )
    Gap()
    Text(
        "Сутки и месяцы считаются по ${s.day_boundary}. Месяц без прибыли — не списывается ничего.",
        color = textMuted,
        style = TextStyle(fontFamily = Montserrat, fontSize = 11.sp, lineHeight = 16.sp),
    )

    // The admin entry is shown only to admins and is set apart by a larger gap.
    if (isAdmin) {
        Gap(26)
        ActionButton(
            "Деньги — все люди",
            { onPage(Page.ADMIN) },
            Modifier.fillMaxWidth(),
            color = neonAmber,
        )
    }
}

/**
 * Examples: 0.5 gives "неделю", 1.7 gives "1 месяц", 2.5 gives "2.5 месяца", 4.5 gives "4.5
 * месяцев". Negative values also fall into the first branch. String.format uses the default
 * locale, so the decimal separator may be a comma.
 */
private fun fmtMonths(m: Double): String = when {
    m < 1 -> "неделю"
    m < 2 -> "1 месяц"
    m in 2.0..4.0 -> "${String.format("%.1f", m)} месяца"
    else -> "${String.format("%.1f", m)} месяцев"
}

@Composable
private fun EmailCard(onSaved: () -> Unit) {
    val vm: MoneyVm = viewModel()
    val unhide by vm.mexcSecretUnhide.collectAsState()
    // The holder is rebuilt whenever the unhide token changes and is null while there is none, so
    // screen protection exists only while a token is held.
    val holder = remember(unhide) {
        unhide?.let { token ->
            ScreenshotHolder().also { h ->
                h.set(SecureFlag.ON)
                h.protect(token)
            }
        }
    }
    // Runs when the holder is replaced or the card leaves composition: the old holder is released
    // and the secret held in the view model is cleared, so neither outlives the token it was made
    // for.
    DisposableEffect(holder) {
        onDispose {
            holder?.release()
            vm.clearMexcSecret()
        }
    }
    GlassCard(accent = GlowViolet) {
        Text(
            "Чтобы сервис выставлял тебе счета",
            color = textPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            style = TextStyle(fontFamily = Montserrat),
        )
        Gap(10)
        Text(
            "Для следующего месяца составлю счёт из сделок MEXC. API‑ключ MEXC нужен для логина в ваш счёт — " +
                "пароль по‑прежнему нужен только для выставления счёта в ЮMoney.",
            color = textSecondary,
            fontSize = 13.sp,
            style = TextStyle(fontFamily = Montserrat, lineHeight = 19.sp),
        )
        Gap(8)
        Text(
            "🔒 Не использует сторонние библиотеки или Python — ключи шифруются и хранятся на сервере до 72 часов. " +
                "Для обновления вы покажете новый API Key и Secret. " +
                "Проверьте, что это API Key MEXC, а не Fernet/ключ взаимодействия с Binance. ",
            color = textMuted,
            fontSize = 11.sp,
            style = TextStyle(fontFamily = FiraMono, lineHeight = 16.sp),
        )
        Gap(14)

        CapsLabel("api key mexc")
        Gap(6)
        var mexcEmail by remember { mutableStateOf("") }
        GlassTextField(mexcEmail, { mexcEmail = it }, placeholder = "api_key")
        Gap(12)

        val popCtx = LocalContext.current
        // Read once when the card enters composition; a value stored later is not picked up until
        // the card is recreated.
        val storedSecret = remember { TokenStore.getMexcSecretKey(popCtx) }
        CapsLabel("secret mexc · зашифровано")
        Gap(6)
        // A fresh HiddenSecret is made for each stored value, and the dispose effect below closes
        // the previous one when it is replaced.
        val secret = remember(storedSecret) { HiddenSecret(storedSecret).also { it.enableWipe() } }
        DisposableEffect(secret) {
            onDispose { secret.close() }
        }
        var shown by remember { mutableStateOf(false) }
        val density = LocalDensity.current
        GlassTextField(
            secret.key, { secret.replace(it) },
            placeholder = "secret",
            visualTransformation = if (shown) VisualTransformation.None
                else PasswordVisualTransformation(),
            modifier = unhide?.let { tok ->
                Modifier
                    .protectFromRecording(tok)
                    .onGloballyPositioned { c ->
                        if (c.isAttached) {
                            val r = c.boundsInWindow()
                            val sz = c.size
                            val wdp = with(density) { sz.width.toDp() }
                            val hdp = with(density) { sz.height.toDp() }
                            vm.setUnhideRect(Rect(r.left.toDouble(), r.top.toDouble(), wdp, hdp))
                        }
                    }
            } ?: Modifier,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Ascii,
                autoCorrectEnabled = false,
            ),
            trailing = {
                Text(
                    if (shown) "скрыть" else "посмотреть",
                    modifier = Modifier
                        .clickable { shown = !shown }
                        .padding(horizontal = 8.dp, vertical = 14.dp),
                    color = neonCyan,
                    fontSize = 12.sp,
                )
            },
        )
        Gap(18)

        ActionButton(
            when {
                // Must stay in step with the enabled condition below: the prompt shows exactly
                // when saving is impossible for lack of input, and it takes precedence over the
                // saving label.
                !mexcEmail.isValidEmail() || (secret.isEmpty && storedSecret.isNullOrBlank()) ->
                    "двух полей хватит"
                vm.saving -> "сохраняю…"
                else -> "Сохранить"
            },
            {
                // A typed secret wins; the stored one is used only when nothing was typed. orEmpty
                // gives an empty string only if both are null, which the enabled check below
                // excludes.
                val pair = secret.take()
                val sec = (pair ?: storedSecret).orEmpty()
                // The text field is cleared and onSaved called only on success; on failure the
                // input stays for another try.
                vm.save(mexcEmail.trim(), sec) { ok ->
                    if (ok) { mexcEmail = ""; onSaved() }
                }
            },
            Modifier.fillMaxWidth(),
            enabled = !vm.saving &&
                mexcEmail.isValidEmail() &&
                (secret.isEmpty.not() || !storedSecret.isNullOrBlank()),
            primary = true,
        )

        vm.error?.let { Gap(10); ErrorText(it) }
    }
}
