package com.telbevio.companion.data.api

import kotlinx.serialization.Serializable

/**
 * A payload missing "available" decodes as only "mexc"; missing "exchanges" leaves every lookup
 * null.
 */
@Serializable
data class ExchangesDto(
    /** Venues available in this build. */
    val available: List<String> = listOf("mexc"),
    val exchanges: List<ExchangeDto> = emptyList(),
) {
    /** true when more than one venue entry is present. */
    val venuesOn get() = exchanges.size > 1
    /**
     * True for any "kucoin" entry, even a locked one.
     */
    val kucoinOn get() = exchanges.any { it.id == "kucoin" }
    /**
     * The first matching entry wins when ids repeat.
     */
    val kucoin get() = exchanges.find { it.id == "kucoin" }
    val bybit get() = exchanges.find { it.id == "bybit" }
    /** The venue entry by id — or null if absent. */
    fun of(id: String) = exchanges.find { it.id == id }
    /** true = the entry is locked, or it is absent and the id is not available in this build. */
    fun isLocked(id: String) =
        of(id)?.locked ?: (id !in available)
    /** The lock text by id — null if absent. */
    fun lockText(id: String) = of(id)?.lock_text
}
