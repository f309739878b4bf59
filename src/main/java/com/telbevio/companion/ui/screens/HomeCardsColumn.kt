/*
 * Lays out the card area of the home screen as one vertically scrolling column. From top to bottom
 * it holds a horizontal pager of session cards, a row of position dots, a caption naming the
 * selected pair and the card count, a swipe hint, an optional error line and the portfolio
 * section. HomeScreen owns every state object passed in. This function reads homeState and
 * selectedIdx and hands the mutable states on to SessionPage unchanged. The caller must pass a
 * non-empty card list and a selectedIdx inside it, which HomeScreen ensures with coerceIn.
 */
package com.telbevio.companion.ui.screens

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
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
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telbevio.companion.data.BotRepository
import com.telbevio.companion.data.api.NotifyPrefsDto
import com.telbevio.companion.data.api.SessionCardDto
import com.telbevio.companion.ui.theme.NeonCyan
import com.telbevio.companion.ui.theme.NeonRed
import com.telbevio.companion.ui.theme.TextFaint
import com.telbevio.companion.ui.theme.TextMuted
import com.telbevio.companion.ui.theme.montserrat
import com.telbevio.companion.ui.theme.orbitron
import com.telbevio.companion.ui.tour.tourTarget
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * selectedIdx comes from the caller rather than from pagerState, so the dots and caption show the
 * clamped index that HomeScreen computes. For example, a currentPage of 5 with 3 cards arrives
 * here as 2.
 */
@Composable
internal fun HomeCardsColumn(
    homeScroll: ScrollState,
    pagerState: PagerState,
    cards: List<SessionCardDto>,
    selectedIdx: Int,
    onOpenPair: (String) -> Unit,
    scope: CoroutineScope,
    repo: BotRepository,
    restartOverride: MutableState<Map<String, Boolean>>,
    notifyPrefs: MutableState<NotifyPrefsDto>,
    askRestartFor: MutableState<SessionCardDto?>,
    showRestartHelp: MutableState<Boolean>,
    homeState: State<HomeUiState>,
) {
    // The whole column, portfolio included, scrolls with homeScroll, which HomeScreen creates
    // inside its cards branch.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(homeScroll),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The fixed 548.dp height gives the pager a bounded height inside the vertically scrolling
        // column. Each page reads cards[page], so the pager must never have more pages than cards.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .fillMaxWidth()
                .height(548.dp),
            contentPadding = PaddingValues(horizontal = 34.dp),
            pageSpacing = 14.dp,
        ) { page ->
            SessionPage(page, cards, pagerState, onOpenPair, scope, repo, restartOverride, notifyPrefs,
                askRestartFor, showRestartHelp)
        }
        Spacer(modifier = Modifier.height(18.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // One dot per card, so dot index i matches card index i and selectedIdx.
            cards.indices.forEach { i ->
                val active = i == selectedIdx
                // The active dot is larger as well as coloured, so it stands out by more than
                // colour.
                val size = if (active) 9.dp else 7.dp
                // The dots have no click handler and only show position, so moving between cards
                // is done by swiping the pager.
                Box(
                    modifier = Modifier
                        .size(size)
                        .clip(CircleShape)
                        .background(if (active) NeonCyan else TextFaint),
                )
            }
        }
        Spacer(modifier = Modifier.height(14.dp))
        // Requires a non-empty cards list and selectedIdx within its bounds; either failing throws
        // here. A null pair shows as an em dash.
        val pairLabel = cards[selectedIdx].pair ?: "\u2014"
        // With 3 cards the count reads "ПАР: 3" no matter which card is selected; only the pair
        // name follows selectedIdx.
        Text(
            text = "ВЫБРАНА: $pairLabel   ·   ПАР: ${cards.size}",
            color = TextMuted,
            textAlign = TextAlign.Center,
            style = TextStyle(fontSize = 9.sp, fontFamily = orbitron, letterSpacing = 2.sp),
        )
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            text = "Листай карточки ← →   ·   тапни карточку: сделки и управление",
            color = TextFaint,
            textAlign = TextAlign.Center,
            style = TextStyle(fontSize = 10.sp, fontFamily = montserrat, lineHeight = 14.sp),
        )
        // Spacer and message appear together only when there is an error, so no gap is left
        // otherwise.
        if (homeState.value.error != null) {
            // The non-null assertion relies on the check just above, because homeState.value is
            // read again here instead of being stored.
            Spacer(modifier = Modifier.height(10.dp))
            Text(
                text = homeState.value.error!!,
                color = NeonRed,
                textAlign = TextAlign.Center,
                style = TextStyle(fontSize = 11.sp, fontFamily = montserrat),
            )
        }
        Spacer(modifier = Modifier.height(26.dp))
        // The section takes no card data from this function and is registered for the tour under
        // the key "home_portfolio".
        PortfolioSection(
            modifier =
                Modifier.padding(horizontal = 14.dp)
                    .tourTarget("home_portfolio"),
        )
        Spacer(modifier = Modifier.height(24.dp))
    }
}
