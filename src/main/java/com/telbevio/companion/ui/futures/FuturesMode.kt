/*
 * Holds the futures mode flag in Compose state, so composables that read enabled recompose when it
 * changes.
 */
package com.telbevio.companion.ui.futures

import androidx.compose.runtime.mutableStateOf

internal object FuturesMode {
    private val enabledState = mutableStateOf(false)

    var enabled: Boolean
        get() = enabledState.value
        set(value) { enabledState.value = value }
}
