/*
 * On disposal, invokes whichever compare callback the state holds at that moment, if any, with
 * false.
 */
package com.telbevio.companion.ui.chart

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

class CompareCallbackDisposable(
    private val compareCallback: State<((Boolean) -> Unit)?>,
) : DisposableEffectResult {
    override fun dispose() {
        compareCallback.value?.invoke(false)
    }
}
