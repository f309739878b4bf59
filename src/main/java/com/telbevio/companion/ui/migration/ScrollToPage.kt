package com.telbevio.companion.ui.migration

import androidx.compose.foundation.pager.PagerState

/** Плавно прокрутить к странице [index] пейджера. */
internal suspend fun scrollToPage(pager: PagerState, index: Int) {
    // Animates instead of jumping, and suspends until the scroll finishes.
    pager.animateScrollToPage(index)
}
