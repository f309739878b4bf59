/*
 * Shows the bot's message feed, filtered by trading pair, with a button that marks messages as
 * read. MessagesViewModel holds the messages, the list of pairs, the loading and error flags and
 * whether the first load has finished; the screen reads these from its state flow. Each time the
 * screen enters composition it asks for a refresh with a spinner. Once the first load is done, it
 * sends the unread count to UnreadStore. The chosen filter narrows the list, feedOf puts a day
 * header before each day's messages, and the result is drawn in a LazyColumn.
 */
package com.telbevio.companion.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telbevio.companion.data.MessagesCache
import com.telbevio.companion.data.api.NotificationItemDto
import com.telbevio.companion.data.api.pairKey
import com.telbevio.companion.data.api.pairLabel
import com.telbevio.companion.ui.components.NeonBackground
import com.telbevio.companion.ui.components.rememberBotRepository
import com.telbevio.companion.ui.state.UnreadStore
import com.telbevio.companion.ui.theme.CyanOutline
import com.telbevio.companion.ui.theme.Montserrat
import com.telbevio.companion.ui.theme.NeonCyan
import com.telbevio.companion.ui.theme.NeonPanel
import com.telbevio.companion.ui.theme.NeonPink
import com.telbevio.companion.ui.theme.NeonRed
import com.telbevio.companion.ui.theme.Orbitron
import com.telbevio.companion.ui.theme.TextFaint
import com.telbevio.companion.ui.theme.TextMuted
import com.telbevio.companion.ui.theme.TextPrimary
import com.telbevio.companion.ui.theme.TextSecondary
import com.telbevio.companion.ui.tour.tourTarget
import com.telbevio.companion.util.localDayLabel
import com.telbevio.companion.util.localTime

/** Лента сообщений бота: заголовки дней, фильтр по паре, «прочитать все». */
@Composable
fun MessagesScreen(padding: PaddingValues) {
    val repo = rememberBotRepository()
    val context = LocalContext.current
    // viewModel() calls the factory only when this owner has no MessagesViewModel yet. Later
    // recompositions reuse the same instance and ignore the new factory and cache. The cache gets
    // the application context, not the activity.
    val vm: MessagesViewModel = viewModel(
        factory = MessagesViewModel.Factory(repo, MessagesCache(context.applicationContext)),
    )
    val state by vm.state.collectAsState()
    // Ключ пары фильтра; null — все пары.
    var filter by rememberSaveable { mutableStateOf<String?>(null) }
    // The Unit key makes this run once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.refresh(showSpinner = true) }
    // Бейдж на таб-иконке: на этом экране счёт берётся из ленты.
    LaunchedEffect(state.items, state.firstLoadDone) {
        // The count covers every item, whatever the filter. It waits for firstLoadDone so that the
        // empty list before loading does not set the badge to zero.
        if (state.firstLoadDone) UnreadStore.set(state.items.count { !it.read })
    }
    // A null pair is compared as "", so messages without a pair only appear under ВСЕ.
    val shown = state.items.filter { filter == null || (it.pair ?: "") == filter }
    // The feed is rebuilt only when the filtered list changes.
    val feed = remember(shown) { feedOf(shown) }
    // Keys of configured pairs come first, then pairs seen only in messages, with duplicates
    // dropped. For example, pairs [A, B] and message pairs [B, C] give [A, B, C].
    val keys = (state.pairs.mapNotNull { it.pairKey() } + state.items.mapNotNull { it.pair }).distinct()

    NeonBackground {
        Column(Modifier.fillMaxSize().padding(padding).padding(horizontal = 14.dp)) {
            Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("СООБЩЕНИЯ", color = TextPrimary,
                    style = TextStyle(fontSize = 16.sp, fontFamily = Orbitron, letterSpacing = 2.sp))
                Spacer(Modifier.weight(1f))
                // The button is shown only when some visible message is unread.
                if (shown.any { !it.read }) {
                    Text("ПРОЧИТАТЬ ВСЕ", color = NeonCyan,
                        modifier = Modifier.clickable {
                            // The local copy gives a smart cast and fixes which action runs for
                            // the filter at tap time.
                            val f = filter
                            if (f == null) vm.markAllRead() else vm.markPairRead(f)
                        }.padding(6.dp),
                        style = TextStyle(fontSize = 11.sp, fontFamily = Orbitron, letterSpacing = 1.sp))
                }
            }
            Row(
                Modifier.fillMaxWidth().tourTarget("msg_filters").horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                FeedFilter("ВСЕ", filter == null) { filter = null }
                keys.forEach { k -> FeedFilter(pairLabel(k), filter == k) { filter = k } }
            }
            Spacer(Modifier.height(8.dp))
            // Branch order matters. The loading and error notes appear only when there are no
            // items at all, so cached items stay visible while reloading or after an error. Before
            // the first load finishes, an empty filtered list falls through to an empty LazyColumn
            // instead of the "no messages" note.
            when {
                state.loading && state.items.isEmpty() -> FeedNote("Загружаю сообщения…")
                state.error != null && state.items.isEmpty() -> FeedNote(state.error!!, NeonRed)
                shown.isEmpty() && state.firstLoadDone -> FeedNote("Сообщений пока нет")
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    // LazyColumn needs each entry's key to be unique within the list, and it uses
                    // the key to keep item state when the list changes.
                    items(feed, key = { it.key }) { e ->
                        when (e) {
                            is FeedEntry.Day -> Text(e.label.uppercase(), color = TextMuted,
                                modifier = Modifier.padding(top = 12.dp, bottom = 6.dp),
                                style = TextStyle(fontSize = 10.sp, fontFamily = Orbitron, letterSpacing = 2.sp))
                            is FeedEntry.Msg -> FeedMessage(e.item)
                        }
                    }
                }
            }
        }
    }
}

/** Лента с заголовком дня перед сообщениями каждого дня (порядок сообщений сохраняется). */
internal fun feedOf(items: List<NotificationItemDto>): List<FeedEntry> =
    items.groupBy { localDayLabel(it.timestamp) }.flatMap { (day, list) ->
        listOf<FeedEntry>(FeedEntry.Day(day)) + list.map { FeedEntry.Msg(it) }
    }

@Composable
private fun FeedFilter(label: String, on: Boolean, onClick: () -> Unit) {
    // The chip is clipped before clickable, so the ripple stays inside the pill. The padding comes
    // after clickable, so the whole pill is tappable. A selected chip turns its text and border
    // cyan.
    Text(label, color = if (on) NeonCyan else TextMuted,
        modifier = Modifier.clip(RoundedCornerShape(50))
            .border(1.dp, if (on) NeonCyan else CyanOutline, RoundedCornerShape(50))
            .clickable { onClick() }.padding(horizontal = 12.dp, vertical = 6.dp),
        style = TextStyle(fontSize = 11.sp, fontFamily = Orbitron, letterSpacing = 1.sp))
}

@Composable
private fun FeedNote(text: String, color: androidx.compose.ui.graphics.Color = TextMuted) {
    // The note fills the space left below the filters and centres its text. It is muted by
    // default, and the error case passes red.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(text, color = color, style = TextStyle(fontSize = 12.sp, fontFamily = Montserrat))
    }
}

@Composable
private fun FeedMessage(n: NotificationItemDto) {
    val clipboard = LocalClipboardManager.current
    // Unread messages get a pink border here and a pink dot in the title row. Read messages use
    // the plain outline.
    Column(
        Modifier.fillMaxWidth().padding(bottom = 8.dp).clip(RoundedCornerShape(12.dp)).background(NeonPanel)
            .border(1.dp, if (n.read) CyanOutline else NeonPink.copy(alpha = 0.6f), RoundedCornerShape(12.dp))
            .padding(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (!n.read) {
                Box(Modifier.size(7.dp).clip(CircleShape).background(NeonPink))
                Spacer(Modifier.width(6.dp))
            }
            // The weighted title takes the free width, so the time and the copy icon stay at the
            // right edge.
            Text(n.title, color = TextPrimary, modifier = Modifier.weight(1f),
                style = TextStyle(fontSize = 13.sp, fontFamily = Montserrat, fontWeight = FontWeight.SemiBold))
            Text(localTime(n.timestamp), color = TextFaint, style = TextStyle(fontSize = 10.sp, fontFamily = Montserrat))
            // Copies the title and body, joined by a newline, to the clipboard.
            Text("⧉", color = TextMuted,
                modifier = Modifier.clickable { clipboard.setText(AnnotatedString(n.title + "\n" + n.body)) }.padding(start = 8.dp),
                style = TextStyle(fontSize = 14.sp))
        }
        // The pair label line appears only for messages tied to a pair.
        n.pair?.let {
            Text(pairLabel(it), color = NeonCyan, style = TextStyle(fontSize = 10.sp, fontFamily = Orbitron))
        }
        Spacer(Modifier.height(4.dp))
        // Only the body can be selected. The copy icon above is what copies the title.
        SelectionContainer {
            Text(n.body, color = TextSecondary, style = TextStyle(fontSize = 12.sp, fontFamily = Montserrat, lineHeight = 17.sp))
        }
    }
}
