package com.telbevio.companion.ui.settings

// ── Per-venue settings: чья биржа сейчас выбрана ──

/** Какая биржа сейчас активна. Initial = mexc. Volatile — запись видна из других потоков. */
object SettingsVenue {
    /**
     * Volatile makes writes visible across threads but does not make read-then-write sequences
     * atomic.
     */
    @Volatile var exchange: String = "mexc"
}
