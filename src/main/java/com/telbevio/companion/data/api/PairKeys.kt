package com.telbevio.companion.data.api

import java.util.Locale

/**
 * Effective pair key for a SessionCardDto: the explicit pair_key when present,
 * otherwise one composed from the pair and exchange.
 */
fun SessionCardDto.pairKey(): String? =
    pair_key ?: pair?.let { pairKeyOf(it, exchange) }


/**
 * Compose a per-leg key from a raw pair symbol + optional exchange.
 * KuCoin and Bybit get an upper-cased `@EXCHANGE` suffix; any other exchange
 * keeps the bare pair.
 */
fun pairKeyOf(pair: String, exchange: String?): String =
    if (exchange == "kucoin" || exchange == "bybit")
        "$pair@${exchange.uppercase(Locale.ROOT)}" else pair


/**
 * Human-readable label for a pair key — strips the @KUCOIN / @BYBIT suffix and
 * appends a short exchange tag (e.g. `BTCUSDT · KuCoin`, `BTCUSDT · Bybit`).
 */
fun pairLabel(p: String?): String {
    // A null key gives an empty label, never null.
    if (p == null) return ""
    return when {
        // The match ignores case, so "btcusdt@kucoin" becomes "btcusdt · KuCoin". Splitting at the
        // last '@' keeps any earlier '@' in the pair. Other suffixes are returned unchanged.
        p.endsWith("@KUCOIN", ignoreCase = true) -> "${p.substringBeforeLast('@')} · KuCoin"
        p.endsWith("@BYBIT",  ignoreCase = true) -> "${p.substringBeforeLast('@')} · Bybit"
        else -> p
    }
}
