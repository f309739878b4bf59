package com.telbevio.companion.ui.futures

import com.telbevio.companion.data.api.FuturesCandle
import com.telbevio.companion.data.api.FuturesCard
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

private val priceLocale = Locale.forLanguageTag("ru-RU")

val futuresIntervals = listOf(1, 5, 15, 60, 240, 1440)

fun nativeFuturesInterval(symbol: String?): Int = when (symbol) {
    "AVAXUSDT" -> 1
    "SOLUSDT" -> 60
    else -> 240
}

fun strategyChartInterval(card: FuturesCard?): Int = card?.chart_interval_minutes
    ?: if (card?.explanation?.timeframe_minutes == 15 && card.explanation.context_minutes == 60) {
        60
    } else {
        nativeFuturesInterval(card?.symbol)
    }

fun intervalLabel(minutes: Int): String = when (minutes) {
    60 -> "1ч"
    240 -> "4ч"
    1440 -> "1д"
    else -> "${minutes}м"
}

fun futuresPrice(value: Double): String {
    val decimals = when {
        abs(value) >= 1000.0 -> 2
        abs(value) >= 1.0 -> 3
        else -> 6
    }
    val formatted = String.format(priceLocale, "%.${decimals}f", value)
    // Relies on the ru-RU decimal comma; trailing zeros drop but two decimals stay, so 1.5 becomes
    // "1,50".
    val whole = formatted.substringBefore(',')
    val cents = formatted.substringAfter(',')
        .trimEnd('0')
        .padEnd(2, '0')
    return "$whole,$cents"
}

fun chartTime(time: Long, pattern: String = "dd.MM HH:mm"): String = SimpleDateFormat(pattern, Locale.US)
    .apply { timeZone = TimeZone.getTimeZone("UTC") }
    .format(Date(time))

fun futuresPriceScale(values: List<Double>): FuturesPriceScale {
    val finiteValues = values.filter { it.isFinite() }
    val rawMin = finiteValues.minOrNull() ?: 0.0
    val rawMax = finiteValues.maxOrNull() ?: 1.0
    // Flat or empty input still gets a nonzero range: at least 0.2% of the top price, never below
    // 0.00001.
    val range = maxOf(rawMax - rawMin, abs(rawMax) * 0.002, 0.00001)
    // Four divisions over the range plus 16% headroom, which is why the bounds sit 0.58 ranges
    // from the center.
    val division = range * 1.16 / 4
    val exponent = floor(log10(division))
    val base = 10.0.pow(exponent)
    val normalized = division / base
    val multiplier = when {
        normalized <= 1.0 -> 1.0
        normalized <= 2.0 -> 2.0
        normalized <= 2.5 -> 2.5
        normalized <= 5.0 -> 5.0
        else -> 10.0
    }
    val step = multiplier * base
    val center = rawMin + (rawMax - rawMin) / 2
    val min = center - range * 0.58
    val max = center + range * 0.58
    val start = ceil(min / step).toLong()
    val end = floor(max / step).toLong()
    val lines = (start..end).map { it * step }
    return FuturesPriceScale(min, max, step, lines)
}

fun scalePrice(value: Double, step: Double): String {
    // A 2.5-based step needs one extra decimal place to stay exact
    val decimals = if (abs(step / 10.0.pow(floor(log10(step))) - 2.5) < 0.00000001) 1 else 0
    val decimalPlaces = (-floor(log10(step))).toInt() + decimals
    // Tiny values snap to 0.0 so floating error does not print "-0".
    return String.format(Locale.forLanguageTag("ru-RU"), "%.${decimalPlaces.coerceIn(0, 8)}f", if (abs(value) < step * 0.0001) 0.0 else value)
}

fun chartEventIndex(rows: List<FuturesCandle>, time: Long, interval: Int): Int? {
    // Rows must be in ascending time order; null before the first candle or after the matched
    // candle's interval (minutes) ends.
    val index = rows.indexOfLast { it.time <= time }
    return index.takeIf { it >= 0 && time < rows[index].time + interval * 60_000L }
}

fun futuresChartGeometry(width: Float, axis: Float, density: Float, count: Int): FuturesChartGeometry {
    val left = 6f * density
    val axisEdge = max(left + 1f, width - axis)
    // Leaves a gap before the axis of 12% of the plot width, capped at 80 density units.
    val right = axisEdge - min(80f * density, (axisEdge - left) * 0.12f)
    return FuturesChartGeometry(
        left = left,
        right = axisEdge,
        dataRight = right,
        stepX = (right - left) / max(1, count)
    )
}
