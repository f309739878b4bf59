/*
 * Suspends until the pager's scroll animation to the given page finishes.
 */
package com.telbevio.companion.ui.screens

import androidx.compose.foundation.pager.PagerState

@OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
internal suspend fun animatePagerToPage(pagerState: PagerState, page: Int) {
    pagerState.animateScrollToPage(page)
}
