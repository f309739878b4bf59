/*
 * Lists the chart marker kinds, each with a numeric code and a Russian display label, plus flags
 * for the improved, PSC and buy kinds.
 */
package com.telbevio.companion.ui.chart

enum class MarkerType(
    val code: Int,
    val label: String,
) {
    BUY(0, "Покупка"),
    SELL(1, "Продажа"),
    PSC_BUY(2, "PSC покупка"),
    PSC_SELL(3, "PSC продажа"),
    PSC_STOP(4, "PSC стоп"),
    BUY_IMPROVED(5, "Покупка лучше расчёта"),
    SELL_IMPROVED(6, "Продажа лучше расчёта"),
    PSC_BUY_IMPROVED(7, "PSC покупка лучше расчёта"),
    PSC_SELL_IMPROVED(8, "PSC продажа лучше расчёта"),
    ;

    val isImproved: Boolean
        get() = this == BUY_IMPROVED || this == SELL_IMPROVED ||
            this == PSC_BUY_IMPROVED || this == PSC_SELL_IMPROVED

    val isPsc: Boolean
        get() = this == PSC_BUY || this == PSC_SELL || this == PSC_STOP ||
            this == PSC_BUY_IMPROVED || this == PSC_SELL_IMPROVED

    /**
     * PSC_STOP is neither a buy nor improved, so isBuy being false does not by itself mean a sell.
     */
    val isBuy: Boolean
        get() = this == BUY || this == PSC_BUY || this == BUY_IMPROVED || this == PSC_BUY_IMPROVED

    companion object {
        /**
         * The lookup is built once, and an unknown code returns null rather than throwing.
         */
        private val byCode = entries.associateBy { it.code }

        fun fromCode(code: Int): MarkerType? = byCode[code]
    }
}
