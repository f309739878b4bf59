package com.telbevio.companion.ui.migration

import androidx.compose.foundation.pager.PagerState

/** Плавно прокрутить к следующей странице (не дальше последней). */
internal suspend fun scrollToNextPage(pager: PagerState, pages: List<MovePage>) {
    // Capped at the last index, so on the last page the pager stays put.
    val target = (pager.currentPage + 1).coerceAtMost(pages.size - 1)
    pager.animateScrollToPage(target)
}
