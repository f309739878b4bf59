package com.telbevio.companion.ui.state

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Блокировка приложения по биометрии/PIN включена. */
object AppLock {
    var enabled by mutableStateOf(false)
}
