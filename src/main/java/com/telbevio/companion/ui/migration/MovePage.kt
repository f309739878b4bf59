package com.telbevio.companion.ui.migration

import androidx.compose.runtime.Composable

/** Страница мануала переезда. [id] — ключ, по которому решается, показывать ли страницу. */
internal class MovePage(
    val id: MovePageId,
    val title: String,
    val body: String,
    val art: @Composable () -> Unit,
    val note: String? = null,
    val link: Pair<String, () -> Unit>? = null,
)
