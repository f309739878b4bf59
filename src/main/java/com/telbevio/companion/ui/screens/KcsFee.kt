/*
 * Builds the Compose UI that tells the user about paying KuCoin fees in KCS. It has a text helper,
 * a status card and a start confirmation dialog. Each value comes from one nullable KcsDto on
 * every composition, and no state is kept. kcsStashText feeds the card. The card is embedded at
 * the top of the dialog. The dialog hands the start and back choices to the caller's callbacks.
 * All numbers pass through money, so they print the same on every device locale.
 */
package com.telbevio.companion.ui.screens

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.telbevio.companion.data.api.KcsDto
import com.telbevio.companion.ui.components.rememberOpenLink
import com.telbevio.companion.ui.theme.montserrat
import com.telbevio.companion.ui.theme.neonAmber
import com.telbevio.companion.ui.theme.orbitron
import com.telbevio.companion.ui.theme.textMuted
import com.telbevio.companion.ui.theme.textPrimary
import com.telbevio.companion.ui.theme.textSecondary
import java.util.Locale

/**
 * Address the card's button opens when the DTO is null or carries no link of its own.
 */
private const val KUCOIN_SITE = "https://www.kucoin.com"
/**
 * Green marks the working-discount state and the action buttons. Gold marks the badge and border
 * shown while the discount is not confirmed.
 */
private val KcsGreen = Color(0xFF24D39B)
private val KcsGreenDeep = Color(0xFF0B6B4E)
private val KcsGold = Color(0xFFFFD75E)
private val KcsGoldDeep = Color(0xFFF5A623)

/**
 * Formats with a fixed number of decimals using Locale.US, so the separator is always a dot. For
 * example, money(10.0, 0) gives "10" and money(0.12345, 4) gives "0.1235".
 */
private fun money(v: Double, digits: Int = 2): String =
    "%.${digits}f".format(Locale.US, v)

// Строка о запасе KCS для оплаты комиссий и о том, когда бот его докупит.
fun kcsStashText(k: KcsDto?): String {
    // The defaults of 10 and 5 USDT apply only when k itself is null. The fields are read without
    // an elvis elsewhere, so they are non-null whenever a DTO exists.
    val reserve = money(k?.reserve_usdt ?: 10.0, 0)
    val min = money(k?.min_usdt ?: 5.0, 0)
    // A present amount smart-casts k to non-null. With amount 1.23456 and usdt 12.3, this prints
    // "1.2346 KCS ≈ 12.30 USDT". A missing usdt prints as 0.00.
    if (k?.amount != null) {
        return "KCS для комиссий: ${money(k.amount, 4)} KCS ≈ ${money(k.usdt ?: 0.0)} USDT · " +
            "бот докупит на $reserve USDT, когда станет меньше $min USDT."
    }
    // With no DTO or no amount, the text only promises a purchase at pair start for the reserve
    // sum.
    return "KCS для комиссий бот купит сам при старте пары — на $reserve USDT."
}

// Карточка скидки 20% на комиссии при оплате в KCS.
@Composable
fun KcsFeeCard(kcs: KcsDto?, modifier: Modifier = Modifier) {
    val openLink = rememberOpenLink()
    // Only the exact string "on" counts as enabled. A null DTO, a null discount or any other value
    // renders the not-enabled variant.
    val on = kcs?.discount == "on"

    // The enabled card uses a two-stop green gradient with a green border. Otherwise it uses a
    // three-stop green-to-gold gradient with a gold border. Clipping comes before background and
    // border so both follow the 18dp corners.
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(
                if (on) Brush.linearGradient(
                    listOf(KcsGreen.copy(alpha = 0.18f), Color(0x08FFFFFF))
                ) else Brush.linearGradient(
                    listOf(KcsGreen.copy(alpha = 0.16f), KcsGold.copy(alpha = 0.08f), Color(0x08FFFFFF))
                )
            )
            .border(1.dp, if (on) KcsGreen.copy(alpha = 0.6f) else KcsGold.copy(alpha = 0.45f), RoundedCornerShape(18.dp))
            .padding(14.dp)
    ) {
        // Заголовок: значок K, подпись и отметка ✓ либо бейдж −20%.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Circular round "K" mark. Clipping to CircleShape before background makes the radial
            // gradient fill a circle, not a square.
            Box(
                Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(
                        Brush.radialGradient(
                            listOf(Color(0xFF7FFFD4), KcsGreen, KcsGreenDeep)
                        )
                    ),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    "K",
                    style = TextStyle(fontFamily = orbitron, fontSize = 16.sp, fontWeight = FontWeight.Medium),
                    color = Color(0xFF02140D)
                )
            }
            Spacer(Modifier.width(10.dp))
            // Weight 1f gives this column all width left after the icon. That pushes the ✓ or the
            // −20% badge to the row's right end.
            Column(Modifier.weight(1f)) {
                Text(
                    when {
                        on -> "СКИДКА 20% РАБОТАЕТ"
                        else -> "−20% НА КОМИССИИ"
                    },
                    color = if (on) KcsGreen else KcsGold,
                    style = TextStyle(fontFamily = orbitron, fontSize = 11.sp, letterSpacing = 1.5.sp)
                )
                Text(
                    if (on) "Комиссия KuCoin списывается в KCS" else "Оплата комиссий в KCS",
                    style = TextStyle(fontFamily = montserrat, fontSize = 12.sp),
                    color = textMuted
                )
            }
            // The trailing mark mirrors the title. A check appears when enabled, and a gold −20%
            // pill appears otherwise.
            if (on) {
                Text(
                    "✓",
                    color = KcsGreen,
                    style = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.Bold)
                )
            } else {
                Box(
                    Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(Brush.horizontalGradient(listOf(KcsGold, KcsGoldDeep)))
                        .padding(horizontal = 9.dp, vertical = 5.dp)
                ) {
                    Text(
                        "−20%",
                        style = TextStyle(fontFamily = orbitron, fontSize = 12.sp, fontWeight = FontWeight.Medium),
                        color = Color(0xFF02140D)
                    )
                }
            }
        }

        // The instructions and link button appear whenever the discount is not "on". This includes
        // a null DTO, where nothing is known yet.
        if (!on) {
            Spacer(Modifier.height(10.dp))
            Text(
                "Проверьте, что в KuCoin включена «Оплата комиссий с KCS». " +
                    "Включается это только на сайте KuCoin.",
                style = TextStyle(fontFamily = montserrat, fontSize = 13.sp, lineHeight = 19.sp),
                color = textPrimary
            )
            Spacer(Modifier.height(12.dp))
            Box(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Brush.horizontalGradient(listOf(KcsGreen, Color(0xFF1BB8C9))))
                    .clickable(onClickLabel = "Открыть сайт KuCoin") { openLink(kcs?.link ?: KUCOIN_SITE) }
                    .padding(vertical = 13.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    "ОТКРЫТЬ KUCOIN.COM",
                    style = TextStyle(fontFamily = orbitron, fontSize = 12.sp, fontWeight = FontWeight.Medium, letterSpacing = 1.5.sp),
                    color = Color(0xFF02140D)
                )
            }
        }

        // The reserve line is shown in both states, below the optional instructions.
        Spacer(Modifier.height(10.dp))
        Text(
            kcsStashText(kcs),
            style = TextStyle(fontFamily = montserrat, fontSize = 12.sp, lineHeight = 17.sp),
            color = textSecondary
        )
        // This checks for exactly "off", not merely "not on". So a null or unknown discount shows
        // the enable prompt but not this USDT warning.
        if (kcs?.discount == "off") {
            Spacer(Modifier.height(6.dp))
            Text(
                "Комиссия последних сделок списалась в USDT — переключатель выключен.",
                style = TextStyle(fontFamily = montserrat, fontSize = 12.sp, lineHeight = 17.sp),
                color = neonAmber
            )
        }
        // Comparing to true handles a nullable flag and also proves kcs non-null. That lets
        // reserve_usdt be read directly inside.
        if (kcs?.reserve_short == true) {
            Spacer(Modifier.height(6.dp))
            Text(
                "Не хватает свободных ${money(kcs.reserve_usdt, 0)} USDT на " +
                    "покупку KCS: уменьшите капитал пары или пополните торговый счёт.",
                style = TextStyle(fontFamily = montserrat, fontSize = 12.sp, lineHeight = 17.sp),
                color = neonAmber
            )
        }
    }
}

// Диалог подтверждения старта пары на KuCoin с карточкой скидки KCS.
@Composable
fun KcsStartDialog(
    pairTitle: String,
    kcs: KcsDto?,
    onStart: () -> Unit,
    onDismiss: () -> Unit
) {
    // A purchase is expected when there is no DTO, no KCS amount, or a USDT value below min_usdt.
    // A missing usdt counts as 0. For example, usdt 3.2 with min 5.0 gives true, and usdt 7.0
    // gives false.
    val needBuy = kcs == null || kcs.amount == null || (kcs.usdt ?: 0.0) < kcs.min_usdt
    // The dialog stays shown as long as the caller keeps composing it. Back press or outside tap
    // only calls onDismiss.
    Dialog(onDismissRequest = onDismiss) {
        // The width is capped at 420dp. The column scrolls vertically so the card and buttons stay
        // reachable on short screens. Padding sits after verticalScroll, so it scrolls with the
        // content.
        Column(
            Modifier
                .widthIn(max = 420.dp)
                .clip(RoundedCornerShape(22.dp))
                .background(Color(0xFF0B1118))
                .border(1.dp, Color(0x24FFFFFF), RoundedCornerShape(22.dp))
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            // This reuses the same card, so the dialog shows the identical discount state and
            // reserve text.
            KcsFeeCard(kcs = kcs)
            Spacer(Modifier.height(14.dp))
            // The purchase sentence is appended only when needBuy is true. It uses the DTO
            // reserve, or 10 USDT when there is no DTO.
            Text(
                "Запустить $pairTitle на KuCoin? Бот начнёт торговать по текущим " +
                    "настройкам." + (if (needBuy) {
                    " Перед первой покупкой он купит KCS на ${money(kcs?.reserve_usdt ?: 10.0, 0)} USDT."
                } else ""),
                style = TextStyle(fontFamily = montserrat, fontSize = 13.sp, lineHeight = 19.sp),
                color = textSecondary
            )
            Spacer(Modifier.height(14.dp))
            // Top alignment keeps both buttons' text level if one label wraps.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Both buttons take weight 1f and split the row equally. Start calls onStart
                // directly and does not dismiss the dialog itself.
                Box(
                    Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(14.dp))
                        .background(Brush.horizontalGradient(listOf(KcsGreen, Color(0xFF1BB8C9))))
                        .clickable(onClickLabel = "Стартовать", onClick = onStart)
                        .padding(vertical = 14.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        "СТАРТОВАТЬ",
                        style = TextStyle(fontFamily = orbitron, fontSize = 12.sp, fontWeight = FontWeight.Medium, letterSpacing = 1.5.sp),
                        color = Color(0xFF02140D),
                        textAlign = TextAlign.Center
                    )
                }
                // Back calls the same onDismiss as an outside tap or back press.
                Box(
                    Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color(0x14FFFFFF))
                        .clickable(onClickLabel = "Назад", onClick = onDismiss)
                        .padding(vertical = 14.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        "НАЗАД",
                        style = TextStyle(fontFamily = orbitron, fontSize = 12.sp, letterSpacing = 1.5.sp),
                        color = textPrimary,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }
}
