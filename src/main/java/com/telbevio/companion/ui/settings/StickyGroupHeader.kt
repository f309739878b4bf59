package com.telbevio.companion.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

/** Group header row (sticky) with dirty/problem counts. */
private class StickyGroupHeader(private val group: SettingGroup, private val open: Boolean, private val fields: List<SettingField>, private val state: State<SettingsUiState>, private val expanded: MutableState<Set<String>>) : Function3<LazyItemScope, Composer, Int, Unit> {
    override operator fun invoke(stickyHeader: LazyItemScope, composer: Composer, changed: Int): Unit {
        val title = group.title
        // The dirty and problem counts only include this group's fields. Reading state.value here
        // makes the header recompose when either set changes.
        GroupHeader(
            title,
            open,
            fields.count { it.key in state.value.dirtyKeys },
            fields.count { it.key in state.value.allProblems },
            remember(open, group) {
                {
                    // The remember is keyed on open and group, so the lambda is rebuilt whenever
                    // open flips. It removes the title when open and adds it when closed.
                    val groupTitle = group.title
                    // Groups are tracked by title, so groups that share a title expand together.
                    expanded.value = if (open) expanded.value - groupTitle else expanded.value + groupTitle
                }
            },
        )
    }
}
