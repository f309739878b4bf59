/*
 * Renders the help screen as one scrolling list: a header with the back action, one card per entry
 * in HELP, then a footer, with `open` holding which card is expanded.
 */
package com.telbevio.companion.ui.help

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Tapping a card only sets `open` to that card's index, so this lambda never collapses all cards;
 * a value matching no index leaves every card collapsed.
 */
@Composable
internal fun HelpScreenContent(onBack: () -> Unit, open: MutableState<Int>) {
    LazyColumn(
        Modifier.fillMaxSize().padding(horizontal = 16.dp),
        contentPadding = PaddingValues(top = 18.dp, bottom = 28.dp),
    ) {
        item { HelpScreenHeader(onBack) } // header with the back action
        // One card per help topic; the topic whose index matches `open` is expanded
        items(HELP.withIndex().toList()) { item ->
            HelpSectionCard(item.index, item.value, item.index == open.value) { open.value = item.index }
        }
        // The footer follows the last topic card.
        item { HelpFooter() }
    }
}
