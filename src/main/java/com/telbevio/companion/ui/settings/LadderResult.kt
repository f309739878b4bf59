package com.telbevio.companion.ui.settings

/**
 * Užlaikų kopėčių simuliacijos rezultatas.
 * [buys] – įėjimų skaičius (pradinis 1 + užlaikai); [firstBuy]/[lastBuy] – pirmojo ir paskutinio
 * įėjimo suma; [spent] – visas išleistas kapitalas kartu su mokesčiu;
 * [dropCoveredPct] – kiek nuo pradžios krenta dugnas (100 − dugno kaina, %);
 * [bounceToSellPct] – būtinas atšokimas nuo dugno iki pelningo pardavimo (%).
 * [belowMinimum] – pirmasis įėjimas mažesnis už minimalią sumą.
 * [amounts] – kiekvieno įėjimo dydis (pradinis + užlaikai); ilgis = [buys].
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
