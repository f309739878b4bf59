package com.telbevio.companion.ui.settings

/**
 * Averaging-ladder simulator: from the settings it works out how many entries fit in the capital,
 * what price drop they cover and what bounce a profitable sale needs.
 */
object LadderSim {

    /** The setting keys that the ladder depends on. */
    val KEYS = setOf(
        "initial_buy_percentage", "main_buy_step_percentage", "dip_percentage",
        "main_dip_increase_per_buy", "hybrid_mode_enabled", "time_interval_enabled",
        "time_interval_start_position", "interval_buy_step_percentage", "interval_dip_percentage",
        "interval_dip_increase_per_buy", "fee_percentage", "profit_percentage", "tab_capital",
    )

    /**
     * Hard cap on entries, so the loop ends even when every candidate stays affordable.
     */
    private const val MAX_BUYS = 60

    /**
     * Accepts comma decimals, so "0,75" reads as 0.75; blank or unparsable text gives def.
     */
    private fun read(values: (String) -> String, key: String, def: Double): Double =
        values(key).replace(',', '.').toDoubleOrNull() ?: def

    private fun readBool(values: (String) -> String, key: String, def: Boolean): Boolean =
        when (values(key).lowercase()) {
            "1", "true" -> true
            "0", "false" -> false
            else -> def
        }

    /**
     * @param values the settings (key → text value).
     * @param capital the ladder's capital.
     * @param minFirst the lowest allowed amount of the first entry.
     * @return the ladder's result, or null when the capital or the first entry is not positive.
     */
    fun run(values: (String) -> String, capital: Double, minFirst: Double = 1.0): LadderResult? {
        if (capital <= 0.0) return null
        val init = read(values, "initial_buy_percentage", 0.75)
        val step = read(values, "main_buy_step_percentage", 105.0)
        val dip = read(values, "dip_percentage", 0.2)
        val dipInc = read(values, "main_dip_increase_per_buy", 0.1)
        val hybrid = readBool(values, "hybrid_mode_enabled", true)
        val intervalOn = readBool(values, "time_interval_enabled", true)
        val intervalFrom = read(values, "time_interval_start_position", 8.0).toInt()
        val iStep = read(values, "interval_buy_step_percentage", 25.0)
        val iDip = read(values, "interval_dip_percentage", 2.0)
        val iDipInc = read(values, "interval_dip_increase_per_buy", 1.75)
        val fee = read(values, "fee_percentage", 0.05) / 100.0
        val profitPct = read(values, "profit_percentage", 0.3)
        val profit = profitPct / 100.0

        // With capital 1000 and the default 0.75%, first is 7.5; the default 105% step makes the
        // next 15.375.
        val first = capital * init / 100.0
        if (first <= 0.0) return null
        // The 1e-9 margin stops a first buy equal to minFirst from being flagged because of
        // rounding.
        val belowMinimum = first < minFirst - 1e-9

        var lastAfford = first
        var spent = first * (1.0 + fee)
        // The price starts at 100, so the bottom price reads directly as the percentage left.
        var price = 100.0
        var coins = first / price
        var buys = 1
        var deltaFirst: Double? = null
        val amounts = mutableListOf(first)
        var mainCount = 1
        var intervalCount = 0
        while (buys < MAX_BUYS) {
            // buys counts the entries already made, so the default 8 switches to interval mode
            // from the ninth entry on.
            val inInt = intervalOn && buys >= intervalFrom
            val candidate = when {
                // Hybrid main steps add the first increment each time, so they grow linearly
                // instead of geometrically.
                hybrid && !inInt && deltaFirst != null -> lastAfford + deltaFirst
                inInt -> lastAfford * (1.0 + iStep / 100.0)
                else -> lastAfford * (1.0 + step / 100.0)
            }
            // A candidate that would overspend once its fee is added ends the ladder and is not
            // recorded.
            if (spent + candidate * (1.0 + fee) > capital) break
            // Default main drops run 0.3%, 0.4% and so on; interval drops start at 2%, then 3.75%.
            val drop = if (inInt) iDip + intervalCount * iDipInc
                       else dip + mainCount * dipInc
            price *= (1.0 - drop / 100.0)
            spent += candidate * (1.0 + fee)
            coins += candidate / price
            if (hybrid && buys == 1) deltaFirst = candidate - lastAfford
            lastAfford = candidate
            amounts.add(candidate)
            buys += 1
            if (inInt) intervalCount++ else mainCount++
        }

        val avg = spent / coins
        val breakEven = avg * (1.0 + profit + fee)
        return LadderResult(
            buys = buys,
            firstBuy = first,
            lastBuy = lastAfford,
            spent = spent,
            dropCoveredPct = 100.0 - price,
            bounceToSellPct = ((breakEven / price) - 1.0) * 100.0,
            belowMinimum = belowMinimum,
            amounts = amounts,
        )
    }
}
