/*
 * Renders one pager page by looking it up by index. It passes that page's art panel and text block
 * to ArtOverText, with art sizes bounded from 64dp to 104dp.
 */
package com.telbevio.companion.ui.whatsnew

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.telbevio.companion.ui.components.ArtOverText

@OptIn(ExperimentalFoundationApi::class)
internal class WhatsNewPagerItem(private val pages: List<WhatsNewPage>) : @Composable (PagerScope, Int) -> Unit {
    @Composable
    override fun invoke(pagerScope: PagerScope, index: Int) {
        // The index must lie within the range of pages, or the list lookup throws.
        val page = pages[index]
        ArtOverText(
            art = { WhatsNewArtPanel(page)() },
            minArt = 64.dp,
            maxArt = 104.dp,
            16.dp,
            false,
            text = { WhatsNewPageText(page)(this) },
        )
    }
}
