package com.telbevio.companion.ui.admin

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.telbevio.companion.data.api.PortfolioDto
import com.telbevio.companion.data.api.SessionCardDto

/**
 * Holds no state of its own; the caller owns all three states and sees card clicks through
 * openedState.
 */
class UserViewScreenContent(
    private val portfolioState: MutableState<PortfolioDto?>,
    private val cardsState: MutableState<List<SessionCardDto>>,
    private val openedState: MutableState<SessionCardDto?>,
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        // Reading the states inside invoke makes this scope recompose whenever any of them
        // changes.
        val portfolio by portfolioState
        val cards by cardsState
        var opened by openedState
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
            contentPadding = PaddingValues(bottom = 24.dp),
        ) {
            // The summary row appears only while portfolio is non-null; cards render without it.
            portfolio?.let { p -> item { PortfolioSummary(p) } }
            items(cards) { card ->
                SessionCardItem(card, onClick = { opened = card })
            }
        }
    }
}
