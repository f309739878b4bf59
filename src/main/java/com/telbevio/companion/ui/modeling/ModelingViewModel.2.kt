package com.telbevio.companion.ui.modeling

import com.telbevio.companion.data.api.ModelingEvent
import com.telbevio.companion.data.api.ModelingRequest
import com.telbevio.companion.data.api.ModelingResult
import com.telbevio.companion.ui.chart.ChartData
import com.telbevio.companion.ui.chart.ChartMarker
import com.telbevio.companion.ui.chart.ChartMarkerGroup
import com.telbevio.companion.ui.chart.MarkerType
import com.telbevio.companion.ui.settings.FieldKind
import com.telbevio.companion.ui.settings.SettingField
import com.telbevio.companion.ui.settings.settingStep
import java.math.BigDecimal
import java.math.RoundingMode
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.TreeMap
import kotlin.math.max
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.content
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull

fun modelingValueValid(field: SettingField, value: String): Boolean {
    if (field.kind == FieldKind.TOGGLE) return value.toBooleanStrictOrNull() != null
    val number = value.toBigDecimalOrNull() ?: return false
    // After stripping trailing zeros, "5.0" has scale 0 and passes, while "5.5" has scale 1 and is
    // rejected.
    if (field.kind == FieldKind.INTEGER && number.stripTrailingZeros().scale() > 0) return false
    return !(field.min != null && number < BigDecimal.valueOf(field.min)
        || field.max != null && number > BigDecimal.valueOf(field.max))
}

fun modelingStep(field: SettingField, value: String, direction: Int): String? {
    val current = value.toBigDecimalOrNull() ?: field.default.toBigDecimalOrNull() ?: BigDecimal.ZERO
    var next = current + BigDecimal.valueOf(settingStep(field)) * BigDecimal(direction)
    // Integer bounds are rounded inward, so min 1.5 becomes 2; rounding outward would step below
    // the real minimum.
    field.min?.let { next = next.max(BigDecimal.valueOf(if (field.kind == FieldKind.INTEGER) kotlin.math.ceil(it) else it)) }
    // Likewise, max 9.7 becomes 9 for integer fields.
    field.max?.let { next = next.min(BigDecimal.valueOf(if (field.kind == FieldKind.INTEGER) kotlin.math.floor(it) else it)) }
    // Null means the step was absorbed by a bound, so there is nothing to change.
    if (next.compareTo(current) == 0) return null
    return if (field.kind == FieldKind.INTEGER) next.setScale(0, RoundingMode.HALF_UP).toPlainString()
    else next.stripTrailingZeros().toPlainString()
}

internal fun modelingResultMatches(
    result: ModelingResult?,
    req: ModelingRequest,
    pair: String,
    venue: String,
): Boolean {
    if (result == null) return false
    val conditions = (result.conditions as? JsonObject)?.get("rules") as? JsonObject ?: return false
    // compareTo makes "1.0" equal "1.00"; a non-numeric value on either side counts as a mismatch.
    fun equalNumber(a: String?, b: String): Boolean =
        a?.toBigDecimalOrNull()?.compareTo(b.toBigDecimalOrNull() ?: return false) == 0
    // Key sets must match both ways, so an extra or missing rule or config key rejects the result.
    return result.source_kind == "chart"
        && result.chart_hash == req.chart_hash && result.snapshot_id == req.snapshot_id
        && result.pair == pair && result.venue == venue && result.start == req.start && result.end == req.end
        && equalNumber(result.capital, req.capital) && conditions.keys == req.rules.keys
        && req.rules.all { (key, value) -> equalNumber((conditions[key] as? JsonPrimitive)?.content, value) }
        && result.config.keys == req.config.keys
        && req.config.all { (key, value) ->
            val expected = (value as JsonPrimitive).content
            val actual = (result.config[key] as? JsonPrimitive)?.content
            // Booleans are compared as text, and everything else numerically.
            if (expected == "true" || expected == "false") actual == expected else equalNumber(actual, expected)
        }
}

fun modelExecutionMarkers(events: List<ModelingEvent>): List<ChartMarker> {
    val counts = HashMap<String, Int>()
    return events.map { event ->
        if (event.side == "buy") counts[event.cycle] = (counts[event.cycle] ?: 0) + 1
        val type = when {
            event.cycle.startsWith("psc:") && event.side == "buy" -> MarkerType.PSC_BUY
            event.cycle.startsWith("psc:") -> MarkerType.PSC_SELL
            event.side == "buy" -> MarkerType.BUY
            else -> MarkerType.SELL
        }
        ChartMarker(
            time = event.time, price = event.price.toDouble(), type = type,
            cycle = counts[event.cycle], quantity = event.quantity.toDouble(),
            cost = event.cost.toDouble(),
            profit = event.allocations.takeIf { it.isNotEmpty() }
                ?.fold(BigDecimal.ZERO) { sum, item -> sum + BigDecimal(item.realized) }
                ?.toDouble(),
        )
    }
}


// Fingerprints the points inside [start, end]; a non-positive or non-finite price,
// or a time that does not increase, voids the whole selection.
fun chartSelection(data: ChartData, start: Long, end: Long): ChartSelection {
    val digest = MessageDigest.getInstance("SHA-256")
    // 16 bytes hold one 8-byte long time and one 8-byte double price, and the buffer is cleared
    // and reused for each point.
    val buffer = ByteBuffer.allocate(16)
    var first: Long? = null; var last: Long? = null; var count = 0; var maxGap = 0L
    for (index in 0 until data.size) {
        val time = data.times[index]; val price = data.prices[index]
        if (time < start || time > end) continue
        // Equal or decreasing times void the selection, just like a bad price.
        if (!price.isFinite() || price <= 0 || last?.let { time <= it } == true) return ChartSelection(null, null, null, data.pair, 0, 0)
        if (first == null) first = time
        last?.let { maxGap = max(maxGap, time - it) }; last = time; count++
        buffer.clear(); buffer.putLong(time); buffer.putDouble(price); digest.update(buffer.array())
    }
    // Fewer than two points give no hash, but the count and times are still reported.
    return ChartSelection(
        hash = if (count < 2) null else digest.digest().joinToString("") { "%02x".format(it) },
        firstTime = first, lastTime = last, pair = data.pair, count = count, maxGapMs = maxGap)
}

fun chartFromSnapshot(raw: JsonObject): ChartData {
    val markerGroups = raw["marker_groups"]?.let {
        Json.decodeFromJsonElement<List<ChartMarkerGroup>>(it)
    }.orEmpty()
    return ChartData.fromCompact(
        raw.getValue("pair").jsonPrimitive.content, raw.getValue("t0").jsonPrimitive.long,
        raw.getValue("dt").jsonArray.map { it.jsonPrimitive.long },
        raw.getValue("p").jsonArray.map { it.jsonPrimitive.double },
        raw["m"]?.jsonArray?.map { row -> row.jsonArray.map { it.jsonPrimitive.double } }.orEmpty(),
        raw["last_price"]?.jsonPrimitive?.doubleOrNull,
        raw["generated_at"]?.jsonPrimitive?.longOrNull ?: 0,
        markerGroups = markerGroups,
        markerRevision = raw["marker_revision"]?.jsonPrimitive?.longOrNull ?: 0L,
        markerWindowStart = raw["marker_window_start"]?.jsonPrimitive?.longOrNull,
        markerWindowEnd = raw["marker_window_end"]?.jsonPrimitive?.longOrNull,
        markerBuyTotal = raw["marker_buy_total"]?.jsonPrimitive?.intOrNull,
        markerSellTotal = raw["marker_sell_total"]?.jsonPrimitive?.intOrNull,
    )
}

fun mergeHistoryChart(base: ChartData, detail: ChartData): ChartData {
    // This throws IllegalArgumentException when the pairs differ or detail has more than 5000
    // points.
    require(base.pair == detail.pair && detail.size <= 5000)
    val timeline = TreeMap<Long, Double>()
    for (i in 0 until base.size) timeline[base.times[i]] = base.prices[i]
    // Detail is written second, so it overwrites base prices at the same timestamp.
    for (i in 0 until detail.size) timeline[detail.times[i]] = detail.prices[i]
    val windowStart = detail.markerWindowStart ?: detail.times.firstOrNull()
    // With no window and no detail times, no base markers or groups are removed.
    val windowEnd = detail.markerWindowEnd ?: detail.times.lastOrNull()
    val retained = base.markers.filterNot {
        windowStart != null && windowEnd != null && it.time in windowStart..windowEnd
    }
    // A group is kept only if it lies entirely outside the window; any overlap drops it.
    val retainedGroups = base.markerGroups.filter { group ->
        windowStart == null || windowEnd == null || group.end < windowStart || group.start > windowEnd
    }
    return base.copy(
        times = timeline.keys.toLongArray(), prices = timeline.values.toDoubleArray(),
        markers = (detail.markers + retained).distinctBy { Triple(it.time, it.price, it.type) }.sortedBy { it.time },
        markerGroups = retainedGroups + detail.markerGroups,
        markerRevision = max(base.markerRevision, detail.markerRevision),
        generatedAt = base.generatedAt xor (detail.times.firstOrNull() ?: 0) xor
            (detail.times.lastOrNull() ?: 0) xor detail.size.toLong(),
    )
}
