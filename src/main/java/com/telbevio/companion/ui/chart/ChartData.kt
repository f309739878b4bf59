package com.telbevio.companion.ui.chart

/**
 * Chart data prepared for the UI.
 *
 * Times are stored as a [LongArray] and prices as a [DoubleArray].
 */
data class ChartData(
    val pair: String,
    val times: LongArray,
    val prices: DoubleArray,
    val markers: List<ChartMarker>,
    val lastPrice: Double?,
    val generatedAt: Long,
    val levels: ChartLevels = ChartLevels(),
    /**
     * Buy Block: the `left` value of the block, set only when the block is active (`a >= 1`).
     * `null` = nothing to plot.
     */
    val buyBlockLeftPct: Double? = null,
    val markerGroups: List<ChartMarkerGroup> = emptyList(),
    val markerRevision: Long = 0L,
    val markerWindowStart: Long? = null,
    val markerWindowEnd: Long? = null,
    val markerBuys: Int? = null,
    val markerSells: Int? = null
) {
    /**
     * Taking the shorter length keeps index access inside both arrays when times and prices differ
     * in length.
     */
    val size: Int get() = minOf(times.size, prices.size)

    /**
     * A single point still counts as empty; at least two are needed.
     */
    val isEmpty: Boolean get() = size < 2

    // equals/hashCode/toString are defined manually — data-class auto-generation compares
    // arrays by reference. Equality uses generatedAt + pair + markerRevision + marker groups + markers.
    override fun equals(other: Any?): Boolean = this === other ||
        (other is ChartData && generatedAt == other.generatedAt && pair == other.pair &&
            markerRevision == other.markerRevision && markerGroups == other.markerGroups &&
            markers == other.markers)

    /**
     * Hashes only fields that equals also compares, so equal instances always hash alike. Equality
     * ignores times, prices, lastPrice and levels, so two instances with the same generatedAt,
     * pair, revision and markers compare equal even if their prices differ.
     */
    override fun hashCode(): Int = (pair.hashCode() * 31 + generatedAt.hashCode()) * 31 + markerRevision.hashCode()

    override fun toString(): String =
        "ChartData(pair=$pair, times=${times.contentToString()}, " +
            "prices=${prices.contentToString()}, markers=$markers, lastPrice=$lastPrice, " +
            "generatedAt=$generatedAt, levels=$levels, buyBlockLeftPct=$buyBlockLeftPct, " +
            "markerGroups=$markerGroups, markerRevision=$markerRevision, " +
            "markerWindowStart=$markerWindowStart, markerWindowEnd=$markerWindowEnd, " +
            "markerBuys=$markerBuys, markerSells=$markerSells)"

    companion object {
        /** Линии графика: ключ уровня (как в `lv`) и цвет штриха `#RRGGBB` / `#AARRGGBB`. */
        val SERIES: List<List<String>> = listOf(
            listOf("price", "#00EEFF"),
            listOf("buy_level", "#00FF88"),
            listOf("sell_level", "#FF3355"),
            listOf("main_buy_trigger_level", "#8000FF88"),
            listOf("main_trigger_level", "#80FF3355"),
            listOf("psc_buy_level", "#9900EEFF"),
            listOf("psc_sell_level", "#99FF00CC"),
            listOf("psc_buy_trigger_level", "#5500EEFF"),
            listOf("psc_trigger_level", "#55FF00CC"),
        )

        /** Подписи линий в легенде, по порядку показа. */
        val LEGEND: List<Pair<String, String>> = listOf(
            "price" to "Цена",
            "buy_level" to "Покупка",
            "sell_level" to "Продажа",
            "main_buy_trigger_level" to "Триггер покупки",
            "main_trigger_level" to "Триггер продажи",
            "psc_buy_level" to "PSC покупка",
            "psc_sell_level" to "PSC продажа",
        )

        /**
         * Assembles [ChartData] from a compact payload.
         *
         * @param t0 time of the first point
         * @param deltas intervals between consecutive points
         * @param prices price per point
         * @param rawMarkers `[dt, price, code, improvement?, amount?]`
         * @param block `a` — whether a buy block is active (`>= 1`); `left` — value passed on
         *   as [ChartData.buyBlockLeftPct].
         */
        fun fromCompact(
            pair: String,
            t0: Long,
            deltas: List<Long>,
            prices: List<Double>,
            rawMarkers: List<List<Double>>,
            lastPrice: Double?,
            generatedAt: Long,
            levels: Map<String, Double>? = null,
            block: Map<String, Double>? = null,
            markerGroups: List<ChartMarkerGroup> = emptyList(),
            markerRevision: Long = 0L,
            markerWindowStart: Long? = null,
            markerWindowEnd: Long? = null,
            markerBuys: Int? = null,
            markerSells: Int? = null
        ): ChartData {
            // The number of points follows prices; extra deltas are ignored.
            val n = prices.size
            val times = LongArray(n)
            if (n > 0) {
                times[0] = t0
                // Each point is offset from the previous one; a missing delta counts as 0.
                for (i in 1 until n) {
                    // For example, t0 = 1000 with deltas [60, 60] gives times 1000, 1060, 1120.
                    times[i] = times[i - 1] + (deltas.getOrNull(i - 1) ?: 0L)
                }
            }
            // Markers with fewer than three entries or an unknown code are dropped. Marker time is
            // offset from t0, not from the previous point, and a fractional offset is truncated.
            val markers = rawMarkers.mapNotNull { m ->
                if (m.size < 3) return@mapNotNull null
                val type = MarkerType.fromCode(m[2].toInt()) ?: return@mapNotNull null
                // The amount is kept only when it is positive after truncation to Int.
                ChartMarker(
                    t0 + m[0].toLong(),
                    m[1],
                    type,
                    if (m.size > 3) m[3] else null,
                    m.getOrNull(4)?.toInt()?.takeIf { it > 0 }
                )
            }
            // A missing block or a missing "a" counts as 0, so the block is inactive.
            val aliveBlock = (block?.get("a") ?: 0.0) >= 1.0
            val leftPct = if (aliveBlock) block?.get("left") else null
            return ChartData(
                pair = pair,
                times = times,
                prices = prices.toDoubleArray(),
                markers = markers,
                lastPrice = lastPrice,
                generatedAt = generatedAt,
                levels = ChartLevels.fromMap(levels),
                buyBlockLeftPct = leftPct,
                markerGroups = markerGroups,
                markerRevision = markerRevision,
                markerWindowStart = markerWindowStart,
                markerWindowEnd = markerWindowEnd,
                markerBuys = markerBuys,
                markerSells = markerSells
            )
        }
    }
}
