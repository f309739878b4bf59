/*
 * Merges a session card and chart markers into a FactualComparison for an optional time range.
 * Money values pass through BigDecimal so realized plus floating adds exactly. Buy and sell counts
 * prefer the chart's own totals, otherwise they are counted from markers and groups inside the
 * range.
 */
package com.telbevio.companion.ui.modeling

import com.telbevio.companion.data.api.SessionCardDto
import com.telbevio.companion.ui.chart.ChartData
import com.telbevio.companion.ui.chart.MarkerType
import java.math.BigDecimal

/**
 * Null, NaN and infinite values give null; BigDecimal.valueOf uses the shortest decimal form, so
 * 0.1 stays 0.1.
 */
private fun finiteDecimal(v: Double?): BigDecimal? = v?.takeIf { it.isFinite() }?.let(BigDecimal::valueOf)

internal fun factualComparison(card: SessionCardDto?, chart: ChartData?, start: Long?, end: Long?): FactualComparison {
    val real = finiteDecimal(card?.pnl_usdt)
    // A card without floating PnL but with zero buys of both kinds and zero position value counts
    // as zero, so the total can still be shown.
    val floating = finiteDecimal(card?.trade_pnl_usdt)
        ?: if (card?.cycle_buys == 0 && card.psc_buys == 0 && card.position_value_usdt == 0.0) BigDecimal.ZERO else null
    // A null bound leaves that side open; both ends are inclusive.
    val selected = chart?.markers?.filter { marker ->
        (start == null || marker.time >= start) && (end == null || marker.time <= end)
    }
    val concreteBuys = selected?.filter { !it.type.isImproved }
        ?.mapTo(HashSet()) { Triple(it.time, it.type.isPsc, it.type.isBuy) } ?: emptySet()
    // An improved marker duplicating an ordinary one at the same time is not counted twice
    val onlyImprovements = selected?.filterNot {
        it.type.isImproved && Triple(it.time, it.type.isPsc, it.type.isBuy) in concreteBuys
    }
    // A group counts only if it lies wholly inside the range, while a marker needs only its time
    // inside.
    val selectedGroups = chart?.markerGroups
        ?.filter { (start == null || it.start >= start) && (end == null || it.end <= end) } ?: emptyList()
    // Sells leave out PSC_STOP markers.
    return FactualComparison(
        total = if (real != null && floating != null) real.add(floating).toPlainString() else null,
        realized = real?.toPlainString(),
        floating = floating?.toPlainString(),
        buys = chart?.markerBuys ?: onlyImprovements?.count { it.type.isBuy }?.plus(selectedGroups.sumOf { it.buys }),
        sells = chart?.markerSells ?: onlyImprovements
            ?.count { !it.type.isBuy && it.type != MarkerType.PSC_STOP }?.plus(selectedGroups.sumOf { it.sells }),
        updatedAt = card?.updated_at, positionValue = card?.position_value_usdt, averagePrice = card?.avg_buy_price,
        currentPrice = card?.last_price, openBuys = card?.cycle_buys, parallelBuys = card?.psc_buys,
    )
}
