package com.telbevio.companion.ui.settings

/** One field's check result: either valid, or an error with a possible fix. */
sealed class FieldCheck {
    /**
     * Singleton with no data, because a passing check has nothing to report.
     */
    object Ok : FieldCheck()
    /** [message] – what is wrong; [fix] – the suggested fix (null when there is none). */
    data class Bad(val message: String, val fix: String? = null) : FieldCheck()
}
