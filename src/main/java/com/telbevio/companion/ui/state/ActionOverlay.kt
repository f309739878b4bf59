package com.telbevio.companion.ui.state

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Текст оверлея «бот работает…» поверх всего; null — оверлей скрыт. */
object ActionOverlay {
    var text by mutableStateOf<String?>(null)
        private set

    fun show(message: String) { text = message }

    fun hide() { text = null }
}
