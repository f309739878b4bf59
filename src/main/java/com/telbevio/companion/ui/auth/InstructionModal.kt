/*
 * Shows a full-screen modal with instructions for creating a Bybit API key. The modal stacks a
 * dimmed backdrop, a card with a header and close icon, a scrollable list of steps, and a closing
 * button. Every dismissal path in the shown code calls the single onDismiss callback the caller
 * supplies, so closing the modal stays under the caller's control. The private Section, Body and
 * Step helpers each end with their own trailing Spacer, so the scroll column can list them in
 * sequence without adding gaps between them.
 */
package com.telbevio.companion.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telbevio.companion.ui.components.FullScreenLayer
import com.telbevio.companion.ui.components.NeonButton
import com.telbevio.companion.ui.theme.Montserrat
import com.telbevio.companion.ui.theme.NeonBg
import com.telbevio.companion.ui.theme.NeonCyan
import com.telbevio.companion.ui.theme.Orbitron
import com.telbevio.companion.ui.theme.TextPrimary
import com.telbevio.companion.ui.theme.TextSecondary

/**
 * Modal walking the user through creating a Bybit API key for the bot.
 */
@Composable
fun InstructionModal(onDismiss: () -> Unit) {
    // onDismiss goes to FullScreenLayer and is also wired separately to the backdrop, the close
    // icon and the button below.
    FullScreenLayer(onDismiss = onDismiss) {
        // pointerInput comes before windowInsetsPadding in the chain, so the tap detector covers
        // the full screen, including inset areas under the system bars. Only the content is pushed
        // inside the safe area.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.78f))
                // Tapping the backdrop closes the modal.
                .pointerInput(Unit) { detectTapGestures { onDismiss() } }
                .windowInsetsPadding(WindowInsets.safeDrawing),
            contentAlignment = Alignment.Center,
        ) {
            // The horizontal 16dp padding comes before clip and border, so it acts as an outer
            // margin around the rounded card. The final 20dp padding is inner spacing inside the
            // border. The card is capped at 500dp wide and 640dp tall.
            Box(
                modifier = Modifier
                    .widthIn(max = 500.dp)
                    .heightIn(max = 640.dp)
                    .padding(horizontal = 16.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(NeonBg.copy(alpha = 0.95f))
                    .border(1.dp, NeonCyan.copy(alpha = 0.3f), RoundedCornerShape(20.dp))
                    // Swallows taps on the card so they don't reach the backdrop.
                    .pointerInput(Unit) { detectTapGestures { } }
                    .padding(20.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The column stacks three parts in fixed order: the header row, the scrolling
                // steps and the close button.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The title and the close icon share one Box and are positioned with per-child
                    // align. The title is centred across the full width while the icon is pinned
                    // to the end, so the title stays centred regardless of the icon.
                    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                        Text(
                            "\uD83D\uDD52 ИНСТРУКЦИЯ",
                            modifier = Modifier.align(Alignment.Center),
                            color = NeonCyan,
                            style = TextStyle(
                                fontFamily = Orbitron,
                                fontWeight = FontWeight.Medium,
                                fontSize = 14.sp,
                                letterSpacing = 4.sp,
                            ),
                        )
                        // This gives a 32dp square tap target around the close icon. It calls the
                        // same onDismiss as the backdrop.
                        Box(
                            modifier = Modifier
                                .align(Alignment.CenterEnd)
                                .size(32.dp)
                                .pointerInput(Unit) { detectTapGestures { onDismiss() } },
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(Icons.Filled.Close, "Закрыть", tint = NeonCyan)
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                    // weight(1f, fill = false) lets this scroll area take only the height its
                    // content needs, up to the space left over. When the card reaches its 640dp
                    // cap, the steps shrink and scroll, and the button below stays on screen.
                    // Without fill = false, the area would always claim all remaining height. The
                    // 480dp cap additionally limits it on taller cards.
                    Column(
                        modifier = Modifier
                            .weight(1f, fill = false)
                            .heightIn(max = 480.dp)
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The helpers are called in reading order. Each one emits its own trailing
                        // Spacer straight into this Column, so no separators are needed between
                        // calls.
                        Section("\uD83D\uDD11 Как создать ключ Bybit для TelbeVio")

                        Body(
                            "Ключ нужен, чтобы бот торговал на вашем аккаунте. Права " +
                                "на вывод у него нет — забрать деньги им нельзя.",
                        )

                        Step(
                            title = "Шаг 1. Откройте Bybit",
                            body = "Профиль → API → «Создать новый ключ» (Create New Key). " +
                                "Выберите ключ, созданный системой (System-generated), для " +
                                "транзакций API (API Transaction).",
                        )

                        Step(
                            title = "Шаг 2. Права ключа",
                            body = "Выберите «Чтение и запись» (Read-Write) и отметьте " +
                                "✅ «Спот — Торговля» (Spot — Trade). Вывод (Withdrawal) не " +
                                "включайте. Ключ «только для чтения» не подойдёт — бот не сможет покупать.",
                        )

                        Step(
                            title = "Шаг 3. Не ставьте привязку к IP",
                            body = "Адрес сервера меняется, и ключ с привязкой к IP " +
                                "перестанет работать. Без привязки Bybit держит ключ 90 дней — " +
                                "за неделю до конца мы напомним создать новый.",
                        )

                        Step(
                            title = "Шаг 4. Скопируйте API Key и API Secret",
                            body = "Secret Bybit показывает ОДИН РАЗ. Скопируйте оба — " +
                                "вы вставите их при регистрации.",
                        )

                        Step(
                            title = "Шаг 5. Переведите деньги на Единый торговый счёт",
                            body = "Бот торгует с Единого торгового счёта (Unified Trading). " +
                                "Со счёта «Финансирование» (Funding) он торговать не может. " +
                                "Минимальный ордер — 1.05 USDT.",
                        )

                        // This spacer adds to the 10dp that the last Step already leaves, giving a
                        // 24dp gap before the closing note.
                        Spacer(Modifier.height(14.dp))
                        Body(
                            "Ключи MEXC и KuCoin не нужны: обе биржи больше не " +
                                "обслуживают Россию.",
                        )
                    }
                    Spacer(Modifier.height(16.dp))
                    // The button passes onDismiss unchanged as its click handler, so it closes the
                    // modal the same way as the icon and the backdrop.
                    NeonButton(
                        text = "ЗАКРЫТЬ",
                        onClick = onDismiss,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
    }
}

/**
 * Renders a heading in the accent colour and follows it with a 6dp gap. That gap is tighter than
 * the 10dp used after Body and Step, so a heading sits closer to the text that follows it.
 */
@Composable
private fun Section(title: String) {
    Text(
        text = title,
        color = NeonCyan,
        style = TextStyle(
            fontFamily = Montserrat,
            fontWeight = FontWeight.SemiBold,
            fontSize = 14.sp,
            lineHeight = 20.sp,
        ),
    )
    Spacer(Modifier.height(6.dp))
}

/**
 * Renders a paragraph in the secondary text colour with an 18sp line height. It then adds a 10dp
 * trailing gap, which matches Step so that paragraphs and steps are spaced evenly.
 */
@Composable
private fun Body(text: String) {
    Text(
        text = text,
        color = TextSecondary,
        style = TextStyle(
            fontFamily = Montserrat,
            fontSize = 12.sp,
            lineHeight = 18.sp,
        ),
    )
    Spacer(Modifier.height(10.dp))
}

/**
 * Renders a step as a primary-colour title over a secondary-colour body, both at 12sp. The inner
 * Column keeps the title and body 2dp apart. The trailing Spacer sits outside that Column and adds
 * 10dp before the next block.
 */
@Composable
private fun Step(title: String, body: String) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
        Text(
            text = title,
            color = TextPrimary,
            style = TextStyle(
                fontFamily = Montserrat,
                fontWeight = FontWeight.SemiBold,
                fontSize = 12.sp,
                lineHeight = 18.sp,
            ),
        )
        Text(
            text = body,
            color = TextSecondary,
            style = TextStyle(
                fontFamily = Montserrat,
                fontSize = 12.sp,
                lineHeight = 18.sp,
            ),
        )
    }
    Spacer(Modifier.height(10.dp))
}
