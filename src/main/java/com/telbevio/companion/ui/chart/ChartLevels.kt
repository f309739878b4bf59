/*
 * Holds up to eight optional chart price levels, filled from a string-keyed map by fromMap and
 * tested for content by isEmpty.
 */
package com.telbevio.companion.ui.chart

data class ChartLevels(
    val buy: Double? = null,
    val sell: Double? = null,
    val buyTrigger: Double? = null,
    val sellTrigger: Double? = null,
    val pscBuy: Double? = null,
    val pscSell: Double? = null,
    val pscBuyTrigger: Double? = null,
    val pscSellTrigger: Double? = null,
) {
    /**
     * True only when all eight levels are null.
     */
    val isEmpty: Boolean
        get() = listOf(buy, sell, buyTrigger, sellTrigger, pscBuy, pscSell, pscBuyTrigger, pscSellTrigger)
            .all { it == null }

    companion object {
        fun fromMap(raw: Map<String, Double?>?): ChartLevels {
            // A null map yields every level null, so isEmpty is true.
            if (raw == null) return ChartLevels()
            // Missing keys read as null, and sellTrigger and pscSellTrigger come from keys without
            // a sell prefix.
            return ChartLevels(
                buy = raw["buy_level"],
                sell = raw["sell_level"],
                buyTrigger = raw["main_buy_trigger_level"],
                sellTrigger = raw["main_trigger_level"],
                pscBuy = raw["psc_buy_level"],
                pscSell = raw["psc_sell_level"],
                pscBuyTrigger = raw["psc_buy_trigger_level"],
                pscSellTrigger = raw["psc_trigger_level"],
            )
        }
    }
}
