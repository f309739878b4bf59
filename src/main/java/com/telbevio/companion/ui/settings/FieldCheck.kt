package com.telbevio.companion.ui.settings

/** Vieno lauko patikros rezultatas: arba tinkama, arba klaida su galimu pataisymu. */
sealed class FieldCheck {
    /**
     * Singleton with no data, because a passing check has nothing to report.
     */
    object Ok : FieldCheck()
    /** [message] – kas blogai; [fix] – siūlomas pataisymas (null, kai jo nėra). */
    data class Bad(val message: String, val fix: String? = null) : FieldCheck()
}
