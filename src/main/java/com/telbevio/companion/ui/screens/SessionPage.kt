/*
 * Draws the card at `page` in a pager, scaling and fading it by its distance from the centred
 * page, and connects its taps to caller-owned state. The restart flag shown prefers
 * `restartOverride` (keyed by `pairKey()`) over the card's own `restart_armed`. Toggling
 * notifications launches `updateNotifyPrefsForPair` on `scope`. The restart badge and help taps
 * only write `askRestartFor` and `showRestartHelp`.
 */
package com.telbevio.companion.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import com.telbevio.companion.data.BotRepository
import com.telbevio.companion.data.api.NotifyPrefsDto
import com.telbevio.companion.data.api.SessionCardDto
import com.telbevio.companion.data.api.pairKey
import com.telbevio.companion.ui.state.SelectedSessionStore
import kotlinx.coroutines.launch

/** One pager page with scale/alpha animation and per-card state plumbing. */
@OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
@Composable
internal fun PagerScope.SessionPage(
    page: Int, cards: List<SessionCardDto>, pagerState: androidx.compose.foundation.pager.PagerState,
    onOpenPair: (String) -> Unit, scope: kotlinx.coroutines.CoroutineScope,
    repository: BotRepository, restartOverride: MutableState<Map<String, Boolean>>,
    notifyPrefs: MutableState<NotifyPrefsDto>,
    askRestartFor: MutableState<SessionCardDto?>, showRestartHelp: MutableState<Boolean>,
) {
    // A page index outside `cards` renders nothing.
    val card = cards.getOrNull(page) ?: return
    // Focused card has 1.0 scale and full opacity; with distance it falls to 0.9 / 0.45.
    val distance = kotlin.math.abs((pagerState.currentPage - page) + pagerState.currentPageOffsetFraction)
        .coerceIn(0f, 1f)
    Box(
        modifier = Modifier.graphicsLayer {
            // Example: currentPage 2, offset 0.3, page 3 gives distance 0.7, so t 0.3, scale 0.93
            // and alpha 0.615.
            val t = (1f - distance)
            val s = androidx.compose.ui.util.lerp(0.9f, 1f, t)
            scaleX = s; scaleY = s
            alpha = androidx.compose.ui.util.lerp(0.45f, 1f, t)
        },
        contentAlignment = Alignment.TopStart,
    ) {
        // A value in the override map wins; the card's own flag is used only when the map has no
        // entry for this pair.
        val restart = restartOverride.value[card.pairKey()] ?: card.restart_armed
        val notifyOn = notifyOnFor(notifyPrefs.value, card.pairKey())
        val onOpen: () -> Unit = remember(card, page, pagerState, onOpenPair, scope) {
            {
                // Only the centred card opens; a tap on a side card just scrolls the pager.
                if (page == pagerState.currentPage) {
                    // The selection is stored before `onOpenPair` is called.
                    SelectedSessionStore.select(card.session_id, card.pair)
                    onOpenPair(card.session_id)
                } else scope.launch { animatePagerToPage(pagerState, page) } // scroll the tapped card to the centre first
            }
        }
        val onNotify = remember(card, scope, repository) {
            {
                val key = card.pairKey()
                // A card with a null pair key ignores the toggle.
                if (key != null) {
                    // The prefs are read at tap time, not when remembered; a missing entry counts
                    // as on.
                    val current = notifyOnFor(notifyPrefs.value, key) ?: true
                    scope.launch { updateNotifyPrefsForPair(repository, key, current, notifyPrefs) }
                }
            }
        }
        val onRestartBadge = remember(card) { { askRestartFor.value = card } }
        val onFindRestart = remember { { showRestartHelp.value = true } }
        SessionCardView(
            card = card,
            onOpen = onOpen,
            notifyOn = notifyOn,
            onNotifyToggle = onNotify,
            restartArmed = restart,
            onRestartBadge = onRestartBadge,
            onFindRestartControl = onFindRestart,
        )
    }
}
