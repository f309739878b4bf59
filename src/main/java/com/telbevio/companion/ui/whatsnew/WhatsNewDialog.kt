package com.telbevio.companion.ui.whatsnew

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.rememberCoroutineScope
import com.telbevio.companion.ui.components.FullScreenLayer
import com.telbevio.companion.ui.components.NeonButton
import com.telbevio.companion.ui.theme.neonCyan
import com.telbevio.companion.ui.theme.neonPink
import com.telbevio.companion.ui.theme.montserrat
import com.telbevio.companion.ui.theme.textMuted
import kotlinx.coroutines.launch

/** Страницы «Что нового» версии 124 — о том, что есть в этой версии. */
internal val WHATS_NEW_PAGES: List<WhatsNewPage> = listOf(
    WhatsNewPage(
        "Обновление из приложения",
        "Новая версия скачивается прямо здесь — с прогрессом, и сразу открывается установка. Пары, настройки и история сохранятся.",
    ) { WhatsNewGlyph("⬇", neonCyan) },
    WhatsNewPage(
        "Проверка ключей",
        "В «Личных данных» ключ Bybit и KuCoin проверяется сразу: работает ли, разрешена ли торговля, выключен ли вывод и сколько дней ему осталось.",
    ) { WhatsNewGlyph("✓", neonCyan) },
    WhatsNewPage(
        "Продление и безопасность",
        "Продление подписки — счётом в браузере, статус обновится сам. В «Безопасности» — вход по отпечатку, смена пароля и сброс устройства по коду.",
    ) { WhatsNewGlyph("⚿", neonPink) },
)

@Composable
private fun WhatsNewGlyph(symbol: String, color: Color) {
    Text(symbol, color = color, style = TextStyle(fontSize = 44.sp))
}

/**
 * Попап «Что нового»: листаемые страницы, «ДАЛЕЕ» — следующая, на последней «ПОНЯТНО»
 * запоминает версию как просмотренную и закрывает попап.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun WhatsNewDialog(onDismiss: () -> Unit) {
    val pages = WHATS_NEW_PAGES
    val pager = rememberPagerState { pages.size }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    FullScreenLayer(onDismiss = onDismiss) {
        Box(
            Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.78f)).clickable(onClick = onDismiss),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                Modifier
                    .padding(16.dp)
                    .widthIn(max = 460.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(22.dp))
                    .background(Color(0xFF0B1118))
                    .border(1.dp, neonCyan.copy(alpha = 0.3f), RoundedCornerShape(22.dp))
                    .clickable(enabled = false) {}
                    .padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("ЧТО НОВОГО", color = neonCyan, style = TextStyle(fontFamily = montserrat, fontSize = 12.sp, letterSpacing = 3.sp))
                Spacer(Modifier.height(14.dp))
                HorizontalPager(
                    state = pager,
                    modifier = Modifier.fillMaxWidth().height(260.dp),
                    pageContent = { WhatsNewPagerItem(pages)(this, it) },
                )
                Spacer(Modifier.height(12.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    repeat(pages.size) { i ->
                        Box(
                            Modifier.size(6.dp).clip(CircleShape)
                                .background(if (i == pager.currentPage) neonCyan else textMuted.copy(alpha = 0.4f)),
                        )
                    }
                }
                Spacer(Modifier.height(16.dp))
                val last = pager.currentPage >= pages.lastIndex
                NeonButton(
                    text = if (last) "ПОНЯТНО" else "ДАЛЕЕ",
                    onClick = {
                        scope.launch {
                            if (last) {
                                WhatsNewMarkSeen(context)(this)
                                onDismiss()
                            } else {
                                WhatsNewPagerAdvance(pager)(this)
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}
