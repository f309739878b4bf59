package com.telbevio.companion.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.AnnotatedString

/**
 * Открывает внешнюю ссылку в браузере. Если браузер/обработчик недоступны
 * (нет установленного приложения, запрет на устройстве и т.п.) — копирует URL
 * в буфер и показывает подсказку, вместо того чтобы молча падать.
 */
fun openLinkOrCopy(
    context: Context,
    uri: UriHandler,
    clipboard: ClipboardManager,
    url: String
) {
    // Any Throwable from openUri, such as no app able to handle the link, falls back to
    // copy-and-toast, so nothing reaches the caller.
    try {
        uri.openUri(url)
    } catch (e: Throwable) {
        clipboard.setText(AnnotatedString(url))
        Toast.makeText(context, "Браузер не открылся — адрес скопирован: $url", Toast.LENGTH_LONG).show()
    }
}

/** Возвращает обработчик ссылок с фолбэком на копирование (см. [openLinkOrCopy]). */
@Composable
fun rememberOpenLink(): (String) -> Unit {
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    val clipboard = LocalClipboardManager.current
    // The three locals are the keys, so the same lambda is kept across recompositions and rebuilt
    // only when one of them changes.
    return remember(context, uriHandler, clipboard) {
        { url -> openLinkOrCopy(context, uriHandler, clipboard, url) }
    }
}
