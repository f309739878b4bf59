/*
 * Scrolls the pager forward one page with animation, starting from its current page. The coroutine
 * scope argument is not used.
 */
package com.telbevio.companion.ui.whatsnew

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.pager.PagerState

import kotlinx.coroutines.CoroutineScope

@OptIn(ExperimentalFoundationApi::class)
internal class WhatsNewPagerAdvance(private val pagerState: PagerState) {
    suspend operator fun invoke(coroutineScope: CoroutineScope) {
        pagerState.animateScrollToPage(pagerState.currentPage + 1)
    }
}
