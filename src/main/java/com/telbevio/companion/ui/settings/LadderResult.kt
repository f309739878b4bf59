package com.telbevio.companion.ui.settings

/**
 * The result of an averaging-ladder simulation.
 * [buys] – the number of entries (the first 1 + the averaging buys); [firstBuy]/[lastBuy] – the
 * amount of the first and the last entry; [spent] – all capital spent, fee included;
 * [dropCoveredPct] – how far the bottom lies below the start (100 − bottom price, %);
 * [bounceToSellPct] – the bounce from the bottom needed for a profitable sale (%).
 * [belowMinimum] – the first entry is below the minimum amount.
 * [amounts] – each entry's size (the first + the averaging buys); its length = [buys].
 */
data class LadderResult(
    val buys: Int,
    val firstBuy: Double,
    val lastBuy: Double,
    val spent: Double,
    val dropCoveredPct: Double,
    val bounceToSellPct: Double,
    val belowMinimum: Boolean = false,
    val amounts: List<Double> = emptyList(),
)
