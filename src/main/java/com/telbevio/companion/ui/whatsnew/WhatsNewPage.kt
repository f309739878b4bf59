package com.telbevio.companion.ui.whatsnew

import androidx.compose.runtime.Composable

/** Одна страница «Что нового»: картинка сверху, заголовок и текст под ней. */
class WhatsNewPage(val title: String, val body: String, val art: @Composable () -> Unit)
