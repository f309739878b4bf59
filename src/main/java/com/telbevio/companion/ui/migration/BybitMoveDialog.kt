/*
 * Shows a paged dialog that guides the user through moving to Bybit, along with the small
 * mock-screen pieces that the pages draw as illustrations. movePages builds a fixed list of three
 * pages once. BybitMoveDialog asks BybitMove which page ids apply for the current exchanges cache
 * and flags, keeps the matching pages in list order, and dismisses itself through an effect when
 * none match. A pager, clickable dots and a bottom button move between pages; on the last page the
 * button calls onGo instead of scrolling. MockTitle, MockRow and MockButton are internal, so other
 * mock illustrations in this package can reuse them.
 */
package com.telbevio.companion.ui.migration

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
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.telbevio.companion.ui.components.KucoinGreen
import com.telbevio.companion.ui.components.openLinkOrCopy
import com.telbevio.companion.ui.state.ExchangesCache
import com.telbevio.companion.ui.theme.CyanOutline
import com.telbevio.companion.ui.theme.NeonAmber
import com.telbevio.companion.ui.theme.NeonBg
import com.telbevio.companion.ui.theme.NeonCyan
import com.telbevio.companion.ui.theme.NeonPanel
import com.telbevio.companion.ui.theme.TextFaint
import com.telbevio.companion.ui.theme.montserrat
import com.telbevio.companion.ui.theme.orbitron
import com.telbevio.companion.ui.theme.textMuted
import com.telbevio.companion.ui.theme.textPrimary
import com.telbevio.companion.ui.theme.textSecondary
import kotlinx.coroutines.launch

/**
 * These colours are shared with the other mock illustrations in this package. KcGreen colours
 * accented mock rows and KcGreenDeep fills mock buttons, and together they form the gradient of
 * the mock app icon.
 */
internal val KcGreen = KucoinGreen
internal val KcGreenDeep = Color(0xFF0E8F66)

/**
 * The store page that the APP page's link hands to openLinkOrCopy.
 */
private const val BYBIT_PLAY_URL = "https://play.google.com/store/apps/details?id=com.bybit.app"

/** Страницы мануала переезда по порядку MovePageId. */
@Composable
private fun movePages(): List<MovePage> {
    // These are read out here because the remember calculation below is not composable and cannot
    // read composition locals; the link lambda captures them.
    val ctx = LocalContext.current
    val uri = LocalUriHandler.current
    val clipboard = LocalClipboardManager.current
    // With no keys, the list and its lambdas are built once while this call stays composed. They
    // therefore keep the context, URI handler and clipboard captured on the first composition.
    return remember {
        listOf(
            MovePage(
                id = MovePageId.GONE,
                title = "Пары теперь на Bybit",
                body = "Другие биржи временно недоступны — новые пары заводятся на Bybit. " +
                    "Чтобы бот торговал, нужны аккаунт Bybit и его API-ключ.",
                art = {
                    MockTitle("Биржи")
                    MockRow("Bybit", true, true, "✓")
                    MockRow("KuCoin", false, true, "—")
                    MockRow("MEXC", false, false, "—")
                },
            ),
            MovePage(
                id = MovePageId.APP,
                title = "Приложение Bybit",
                body = "Установи приложение Bybit из Google Play и зарегистрируйся.",
                art = { MockPlayListing() },
                note = "Смотри на разработчика: похожие названия — подделки.",
                link = "Открыть Google Play" to {
                    // The download mark is recorded before the link is handed on, so it is set
                    // whatever openLinkOrCopy then does.
                    BybitMove.markDownloaded(ctx)
                    openLinkOrCopy(ctx, uri, clipboard, BYBIT_PLAY_URL)
                },
            ),
            MovePage(
                id = MovePageId.KEYS,
                title = "Ключ Bybit",
                body = "В Bybit создай API-ключ с правом торговли и впиши его сюда: " +
                    "Профиль → Личные данные → API-ключи.",
                art = {
                    MockTitle("API-ключ")
                    MockRow("Торговля", true, true, "✓")
                    MockRow("Вывод средств", false, false, "✕")
                    Spacer(Modifier.height(10.dp))
                    MockButton("Сохранить")
                },
                note = "Ключ Bybit живёт 90 дней — обнови его заранее.",
            ),
        )
    }
}

/**
 * Шторка «переезд на Bybit»: страницы по состоянию ключа (BybitMove.pages), «ДАЛЕЕ» листает,
 * на последней странице кнопка ведёт к ключам ([onGo]).
 */
@Composable
fun BybitMoveDialog(onDismiss: () -> Unit, onGo: () -> Unit) {
    // Collected as state, so a change in the cached exchanges recomposes the dialog and recomputes
    // which pages apply.
    val ex = ExchangesCache.data.collectAsState().value
    val all = movePages()
    val ids = BybitMove.pages(ex, BybitMove.showAll, BybitMove.downloaded)
    // Filtering keeps the order of movePages, not the order of ids, and a repeated id cannot
    // repeat a page. For example, ids {KEYS, APP} give [APP, KEYS].
    val pages = all.filter { it.id in ids }
    // onDismiss is called from an effect after this branch has entered composition, not during
    // composition itself, and nothing else is drawn.
    if (pages.isEmpty()) {
        // Ключ уже рабочий — показывать нечего.
        LaunchedEffect(Unit) { onDismiss() }
        return
    }
    // The page count is a lambda, so the pager reads pages.size each time and follows the list if
    // it grows or shrinks.
    val pager = rememberPagerState { pages.size }
    val scope = rememberCoroutineScope()
    Dialog(onDismissRequest = onDismiss) {
        // verticalScroll lets a tall page fit on a short screen; the padding applied after it sits
        // inside the scrolled content.
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(NeonPanel)
                .border(1.dp, CyanOutline, RoundedCornerShape(16.dp)).verticalScroll(rememberScrollState()).padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            HorizontalPager(state = pager, modifier = Modifier.fillMaxWidth()) { i -> MovePageView(pages[i]) }
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // There is one dot per page, and the current one is larger and cyan. Tapping a dot
                // jumps to that page through scrollToPage, launched in the composition's coroutine
                // scope.
                pages.indices.forEach { i ->
                    Box(Modifier.size(if (i == pager.currentPage) 9.dp else 7.dp).clip(CircleShape)
                        .background(if (i == pager.currentPage) NeonCyan else TextFaint)
                        .clickable { scope.launch { scrollToPage(pager, i) } })
                }
            }
            Spacer(Modifier.height(12.dp))
            // This is true on the final page: with 3 pages, currentPage 2 ≥ 2. With a single page
            // it is true at once, so the button goes straight to the keys.
            val last = pager.currentPage >= pages.size - 1
            Text(if (last) "К КЛЮЧАМ" else "ДАЛЕЕ", color = NeonBg,
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(NeonCyan)
                    .clickable { if (last) onGo() else scope.launch { scrollToNextPage(pager, pages) } }
                    .padding(vertical = 12.dp),
                textAlign = TextAlign.Center, style = TextStyle(fontSize = 12.sp, fontFamily = orbitron, letterSpacing = 1.sp))
            // Uses the same onDismiss as the dialog's own dismiss request.
            Text("Позже", color = textMuted, modifier = Modifier.clickable { onDismiss() }.padding(top = 10.dp),
                style = TextStyle(fontSize = 12.sp, fontFamily = montserrat))
        }
    }
}

/**
 * Draws one page: the art on a dark framed panel, then the title and body, then the amber note and
 * the clickable link, each only when it is set.
 */
@Composable
private fun MovePageView(page: MovePage) {
    Column(Modifier.fillMaxWidth()) {
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(NeonBg)
                .border(1.dp, CyanOutline, RoundedCornerShape(12.dp)).padding(12.dp),
        ) { page.art() }
        Spacer(Modifier.height(12.dp))
        Text(page.title, color = NeonCyan, style = TextStyle(fontSize = 15.sp, fontFamily = orbitron, letterSpacing = 1.sp))
        Spacer(Modifier.height(6.dp))
        Text(page.body, color = textSecondary, style = TextStyle(fontSize = 12.sp, fontFamily = montserrat, lineHeight = 17.sp))
        page.note?.let {
            Text(it, color = NeonAmber, modifier = Modifier.padding(top = 6.dp),
                style = TextStyle(fontSize = 11.sp, fontFamily = montserrat))
        }
        // link is a label–action pair, and the action runs when the label is tapped.
        page.link?.let { (label, action) ->
            Text(label, color = NeonCyan, modifier = Modifier.clickable { action() }.padding(top = 8.dp),
                style = TextStyle(fontSize = 12.sp, fontFamily = montserrat, fontWeight = FontWeight.SemiBold))
        }
    }
}

/** Заголовок макета экрана на странице мануала. */
@Composable
internal fun MockTitle(text: String) {
    Text(text, color = textPrimary, modifier = Modifier.padding(bottom = 8.dp),
        style = TextStyle(fontFamily = orbitron, fontSize = 11.sp, letterSpacing = 1.sp))
}

/** Кнопка макета. */
@Composable
internal fun MockButton(text: String) {
    // Fills the available width, so inside an art panel it spans the whole panel.
    Text(text, color = Color.White,
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(KcGreenDeep).padding(vertical = 7.dp),
        textAlign = TextAlign.Center, style = TextStyle(fontFamily = montserrat, fontSize = 10.sp, fontWeight = FontWeight.SemiBold))
}

/** Строка макета: [accent] — выделенная, [divider] — с чертой снизу, [mark] — значок справа. */
@Composable
internal fun MockRow(text: String, accent: Boolean, divider: Boolean, mark: String) {
    // The text takes weight 1f, which pushes the mark to the right edge. accent colours both the
    // text and the mark green.
    Column {
        Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(text, color = if (accent) KcGreen else textSecondary, modifier = Modifier.weight(1f),
                style = TextStyle(fontFamily = montserrat, fontSize = 10.sp))
            Spacer(Modifier.width(6.dp))
            Text(mark, color = if (accent) KcGreen else textMuted, style = TextStyle(fontFamily = montserrat, fontSize = 10.sp))
        }
        // A 1 dp line under the row, drawn only when divider is true.
        if (divider) Box(Modifier.fillMaxWidth().height(1.dp).background(CyanOutline))
    }
}
