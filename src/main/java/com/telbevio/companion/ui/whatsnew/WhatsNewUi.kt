package com.telbevio.companion.ui.whatsnew

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Открыт ли попап «Что нового»; его рисует NavHost поверх всего. */
object WhatsNewUi {
    var open by mutableStateOf(false)
}
