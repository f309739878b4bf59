package com.telbevio.companion.ui.admin

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.telbevio.companion.data.api.PortfolioDto
import com.telbevio.companion.data.api.SessionCardDto

/**
 * Holds no state of its own; the caller owns the portfolio and the cards and sees card clicks
 * through onOpen.
 */
@Composable
fun SessionsContent(
    portfolio: PortfolioDto?,
    cards: List<SessionCardDto>,
    onOpen: (SessionCardDto) -> Unit,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        contentPadding = PaddingValues(bottom = 24.dp),
    ) {
        // The summary row appears only while portfolio is non-null; cards render without it.
        portfolio?.let { p -> item { PortfolioSummary(p) } }
        items(cards) { card ->
            SessionCardItem(card, onClick = { onOpen(card) })
        }
    }
}
