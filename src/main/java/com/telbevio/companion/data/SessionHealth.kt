package com.telbevio.companion.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Флаг битой сессии: выставляется через [markInvalid], снимается через [markHealthy] или [reset].
 */
object SessionHealth {
    private val _invalid = MutableStateFlow(false)
    val invalid: StateFlow<Boolean> = _invalid

    fun markInvalid() { _invalid.value = true }

    /**
     * Writes only on a true-to-false change; StateFlow ignores equal values anyway.
     */
    fun markHealthy() { if (_invalid.value) _invalid.value = false }

    /** Сбрасываем флаг безусловно. */
    fun reset() { _invalid.value = false }
}
