package com.telbevio.companion.ui.chart

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telbevio.companion.ui.theme.Montserrat
import com.telbevio.companion.ui.theme.NeonAmber
import com.telbevio.companion.ui.theme.NeonBg
import com.telbevio.companion.ui.theme.NeonCyan
import com.telbevio.companion.ui.theme.NeonGreen
import com.telbevio.companion.ui.theme.NeonRed
import com.telbevio.companion.ui.theme.ShareTechMono
import com.telbevio.companion.ui.theme.TextFaint
import com.telbevio.companion.ui.theme.TextMuted
import com.telbevio.companion.ui.theme.TextPrimary
import com.telbevio.companion.ui.theme.TextSecondary
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay

/** Сдвиг отметки от её точки (время, цена) в пикселях, чтобы соседние не накрывали друг друга. */
data class MarkerOffset(val dx: Float, val dy: Float)

/** Точка отметки на плоте с учётом её сдвига в слое. */
fun ChartGeometry.markerPosition(marker: ChartMarker, layer: MarkerLayer?): Offset {
    val o = layer?.offsets?.get(marker)
    return Offset(xOf(marker.time) + (o?.dx ?: 0f), yOf(marker.price) + (o?.dy ?: 0f))
}

/** Зелёный — покупка, красный — продажа, серый — принудительный стоп PSC. */
fun markerColor(type: MarkerType): Color = when {
    type == MarkerType.PSC_STOP -> TextSecondary
    type.isBuy -> NeonGreen
    else -> NeonRed
}

/** `#RRGGBB` или `#AARRGGBB`. */
fun parseHex(hex: String): Color {
    val digits = hex.removePrefix("#")
    val v = digits.toLong(16)
    return Color(if (digits.length <= 6) v or 0xFF000000L else v)
}

/**
 * Отметка сделки: треугольник вверх — покупка, вниз — продажа; сплошной — основной цикл,
 * контурный — PSC; крестик — стоп PSC; золотая точка — лучше расчёта.
 */
fun DrawScope.drawChartMarker(x: Float, y: Float, type: MarkerType, r: Float) {
    val color = markerColor(type)
    if (type == MarkerType.PSC_STOP) {
        val d = r * 0.7f
        drawLine(color, Offset(x - d, y - d), Offset(x + d, y + d), strokeWidth = r * 0.35f)
        drawLine(color, Offset(x - d, y + d), Offset(x + d, y - d), strokeWidth = r * 0.35f)
        return
    }
    val dir = if (type.isBuy) -1f else 1f
    val path = Path().apply {
        moveTo(x, y + dir * r)
        lineTo(x - r * 0.9f, y - dir * r * 0.6f)
        lineTo(x + r * 0.9f, y - dir * r * 0.6f)
        close()
    }
    if (type.isPsc) drawPath(path, color, style = Stroke(width = (r * 0.25f).coerceAtLeast(1f)))
    else drawPath(path, color)
    if (type.isImproved) drawCircle(NeonAmber, radius = r * 0.32f, center = Offset(x + r * 1.1f, y))
}

/** Строка списка исполнений в окне группы отметок. */
@Composable
internal fun markerRow(items: List<ChartMarker>, index: Int, onMarker: (ChartMarker) -> Unit) {
    val m = items[index]
    Row(
        Modifier.fillMaxWidth().clickable { onMarker(m) }.padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        NumberedMarker(m.type, m.sequence)
        Column(Modifier.weight(1f)) {
            Text(tradeTitle(m), color = TextPrimary, fontFamily = Montserrat, fontSize = 12.sp)
            Text(markerTime(m.time), color = TextMuted, fontFamily = ShareTechMono, fontSize = 10.sp)
        }
        Text(markerPrice(m.price), color = markerColor(m.type), fontFamily = ShareTechMono, fontSize = 12.sp)
    }
}

private fun ChartLevels.byKey(key: String): Double? = when (key) {
    "buy_level" -> buy
    "sell_level" -> sell
    "main_buy_trigger_level" -> buyTrigger
    "main_trigger_level" -> sellTrigger
    "psc_buy_level" -> pscBuy
    "psc_sell_level" -> pscSell
    "psc_buy_trigger_level" -> pscBuyTrigger
    "psc_trigger_level" -> pscSellTrigger
    else -> null
}

/** Первая покупка текущего цикла основной серии: после последней продажи. */
private fun firstBuyOfCycle(markers: List<ChartMarker>): ChartMarker? {
    val sorted = markers.sortedBy { it.time }
    val lastSell = sorted.indexOfLast { !it.type.isBuy && !it.type.isPsc && it.type != MarkerType.PSC_STOP }
    return sorted.drop(lastSell + 1).firstOrNull { it.type.isBuy && !it.type.isPsc }
}

private fun axisTime(t: Long, span: Long): String =
    DateTimeFormatter.ofPattern(if (span > 36 * 3_600_000L) "dd.MM" else "HH:mm")
        .withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(t))

/**
 * График цены с отметками сделок: щипок — масштаб, протяжка — сдвиг, долгое нажатие —
 * перекрестье (или показ исходных сделок, когда задан [onShowOriginal]), двойное касание —
 * весь график. Время — в единицах [ChartData.times].
 */
@Composable
fun PriceChart(
    data: ChartData,
    modifier: Modifier = Modifier,
    height: Dp = 220.dp,
    showFirstBuyLine: Boolean = false,
    onExpand: (() -> Unit)? = null,
    onMarkerClick: ((ChartMarker) -> Unit)? = null,
    priceAxisWidth: Dp? = null,
    showTimeAxis: Boolean = true,
    externalWindowSec: LongRange? = null,
    onWindowChange: ((startSec: Long, endSec: Long) -> Unit)? = null,
    onShowOriginal: ((Boolean) -> Unit)? = null,
    onWindowMarkersChange: ((startSec: Long, endSec: Long, resolution: MarkerResolution) -> Unit)? = null,
    onGroupClick: ((ChartMarkerGroup) -> Unit)? = null,
    plotResetKey: Any? = null,
) {
    if (data.isEmpty) {
        ChartPlaceholder(modifier.fillMaxWidth().height(height))
        return
    }
    val earliest = data.times.first()
    val latest = data.times[data.size - 1]
    val fullSpan = (latest - earliest).coerceAtLeast(1L)
    val gestureData = rememberUpdatedState(data)
    val gestureFullSpan = rememberUpdatedState(fullSpan)
    val spanMs = remember(plotResetKey) { mutableLongStateOf(fullSpan) }
    val endMs = remember(plotResetKey) { mutableStateOf<Long?>(null) }
    val fullRangeSelected = remember(plotResetKey) { mutableStateOf(true) }
    val comparing = remember { mutableStateOf(false) }
    val crosshair = remember { mutableStateOf<Offset?>(null) }
    val compareCallback = rememberUpdatedState(onShowOriginal)
    val windowCallback = rememberUpdatedState(onWindowChange)
    val markersCallback = rememberUpdatedState(onWindowMarkersChange)
    DisposableEffect(Unit) { CompareCallbackDisposable(compareCallback) }

    // The full view keeps following new points.
    LaunchedEffect(fullSpan, fullRangeSelected.value) {
        if (fullRangeSelected.value) spanMs.longValue = fullSpan
    }
    // An outside window (a chosen group, the modeling period) moves the view once per change.
    LaunchedEffect(externalWindowSec, plotResetKey) {
        val w = externalWindowSec ?: return@LaunchedEffect
        if (w.last <= w.first) return@LaunchedEffect
        fullRangeSelected.value = false
        spanMs.longValue = (w.last - w.first).coerceIn(minOf(1_000L, fullSpan), fullSpan)
        endMs.value = if (w.last >= latest) null else w.last
    }

    val span = (if (fullRangeSelected.value) fullSpan else spanMs.longValue).coerceIn(1L, fullSpan)
    val tTo = (endMs.value ?: latest).coerceIn(earliest + span, latest)
    val tFrom = tTo - span

    // Visible price range: points in the window (one beyond each edge) and markers in it.
    var from = data.times.binarySearch(tFrom).let { if (it < 0) -it - 2 else it }.coerceIn(0, data.size - 1)
    var to = data.times.binarySearch(tTo).let { if (it < 0) -it - 1 else it }.coerceIn(0, data.size - 1)
    if (to <= from) { from = (to - 1).coerceAtLeast(0); to = (from + 1).coerceAtMost(data.size - 1) }
    var lo = Double.MAX_VALUE
    var hi = -Double.MAX_VALUE
    for (i in from..to) { lo = minOf(lo, data.prices[i]); hi = maxOf(hi, data.prices[i]) }
    data.markers.forEach { if (it.time in tFrom..tTo) { lo = minOf(lo, it.price); hi = maxOf(hi, it.price) } }
    if (hi - lo < hi.coerceAtLeast(1e-12) * 1e-4) { val mid = (hi + lo) / 2; lo = mid * 0.9995; hi = mid * 1.0005 }
    val pad = (hi - lo) * 0.08
    lo -= pad; hi += pad
    val priceRange = rememberUpdatedState(lo to hi)

    val textMeasurer = rememberTextMeasurer()
    val axisStyle = TextStyle(color = TextMuted, fontSize = 8.sp, fontFamily = ShareTechMono)

    BoxWithConstraints(modifier.fillMaxWidth().height(height).testTag("price-chart")) {
        val density = LocalDensity.current
        val budget = markerBudget(maxWidth.value.toInt())
        val axisW = with(density) { (priceAxisWidth ?: 46.dp).toPx() }
        val timeH = if (showTimeAxis) with(density) { 14.dp.toPx() } else 0f
        val top = with(density) { 6.dp.toPx() }
        val wPx = constraints.maxWidth.toFloat()
        val hPx = constraints.maxHeight.toFloat()
        val plot = Rect(0f, top, (wPx - axisW).coerceAtLeast(1f), (hPx - timeH).coerceAtLeast(top + 1f))
        val geometry = ChartGeometry(from, to, plot, lo, hi, tFrom, tTo, plot.width)
        val visibleGroups = data.markerGroups.filter { it.end >= tFrom && it.start <= tTo }
        val layer = layoutMarkerLayer(data, tFrom, tTo, budget, plot.width, plot.height, lo, hi)
            .copy(groups = visibleGroups)
        val badges = visibleGroups.map { g ->
            val label = textMeasurer.measure(g.count.toString(), TextStyle(color = NeonBg, fontSize = 9.sp, fontFamily = ShareTechMono))
            val cx = geometry.xOf(g.anchorTime ?: (g.start + (g.end - g.start) / 2))
            val cy = geometry.yOf(g.anchorPrice ?: ((g.low + g.high) / 2))
            val w = label.size.width + with(density) { 10.dp.toPx() }
            val h = label.size.height + with(density) { 4.dp.toPx() }
            GroupBadge(g, Rect(Offset(cx - w / 2, cy - h / 2), Size(w, h)), label)
        }
        val gestureLayer = rememberUpdatedState(layer)
        val gestureGeometry = rememberUpdatedState(geometry)
        val gestureBadges = rememberUpdatedState(badges)
        val visual = markerVisual(fullSpan, span)

        LaunchedEffect(tFrom, tTo, budget) {
            windowCallback.value?.invoke(tFrom, tTo)
            // Debounced, and the price band is read when it fires, so a merged detail alone does
            // not ask again.
            delay(250)
            val (l, h) = priceRange.value
            markersCallback.value?.invoke(tFrom, tTo, MarkerResolution(budget, 32, l, h))
        }

        Canvas(
            Modifier.fillMaxSize()
                .pointerInput(plotResetKey) {
                    awaitEachGesture {
                        detectChartZoomAndPan(comparing, endMs, gestureData, fullRangeSelected, spanMs, gestureFullSpan)
                    }
                }
                .pointerInput(Unit) { awaitPointerEventScope { awaitCrosshairEvents(crosshair) } }
                .pointerInput(plotResetKey) {
                    detectTapGestures(
                        onPress = {
                            awaitChartRelease(comparing, compareCallback)
                            crosshair.value = null
                        },
                        onLongPress = { p ->
                            val cb = compareCallback.value
                            if (cb != null) {
                                comparing.value = true
                                cb(true)
                            } else crosshair.value = p
                        },
                        onDoubleTap = {
                            fullRangeSelected.value = true
                            endMs.value = null
                            spanMs.longValue = gestureFullSpan.value
                        },
                        onTap = { p ->
                            val badge = gestureBadges.value.firstOrNull { it.bounds.inflate(8f).contains(p) }
                            if (badge != null) {
                                onGroupClick?.invoke(badge.group)
                            } else {
                                val g = gestureGeometry.value
                                val near = gestureLayer.value.markers
                                    .minWithOrNull(MarkerDistanceComparator(g, p, gestureLayer))
                                if (near != null &&
                                    (g.markerPosition(near, gestureLayer.value) - p).getDistance() <= 22.dp.toPx()
                                ) onMarkerClick?.invoke(near)
                            }
                        },
                    )
                },
        ) {
            // Grid and price axis.
            for (k in 0..3) {
                val price = lo + (hi - lo) * (k + 0.5) / 4
                val y = geometry.yOf(price)
                drawLine(TextFaint.copy(alpha = 0.12f), Offset(plot.left, y), Offset(plot.right, y), strokeWidth = 1f)
                val t = textMeasurer.measure(markerPrice(price.toBigDecimal().round(java.math.MathContext(5)).toDouble()), axisStyle)
                drawText(t, topLeft = Offset(plot.right + 4f, y - t.size.height / 2))
            }
            if (showTimeAxis) {
                for (k in 0..2) {
                    val time = tFrom + span * (2 * k + 1) / 6
                    val t = textMeasurer.measure(axisTime(time, span), axisStyle)
                    drawText(t, topLeft = Offset(geometry.xOf(time) - t.size.width / 2, plot.bottom + 2f))
                }
            }
            // Price line with a soft fill.
            val line = Path()
            for (i in from..to) {
                val x = geometry.xOf(data.times[i]).coerceIn(plot.left, plot.right)
                val y = geometry.yOf(data.prices[i])
                if (i == from) line.moveTo(x, y) else line.lineTo(x, y)
            }
            val fill = Path().apply {
                addPath(line)
                lineTo(geometry.xOf(data.times[to]).coerceIn(plot.left, plot.right), plot.bottom)
                lineTo(geometry.xOf(data.times[from]).coerceIn(plot.left, plot.right), plot.bottom)
                close()
            }
            drawPath(fill, Brush.verticalGradient(listOf(NeonCyan.copy(alpha = 0.18f), Color.Transparent), plot.top, plot.bottom))
            drawPath(line, parseHex(ChartData.SERIES[0][1]), style = Stroke(width = 1.6.dp.toPx()))
            // Levels the bot will act on.
            ChartData.SERIES.drop(1).forEach { s ->
                val v = data.levels.byKey(s[0]) ?: return@forEach
                if (v < lo || v > hi) return@forEach
                val y = geometry.yOf(v)
                val dashed = s[0].contains("trigger") || s[0].startsWith("psc")
                drawLine(
                    parseHex(s[1]), Offset(plot.left, y), Offset(plot.right, y), strokeWidth = 1.dp.toPx(),
                    pathEffect = if (dashed) PathEffect.dashPathEffect(floatArrayOf(6f, 6f)) else null,
                )
            }
            if (showFirstBuyLine) firstBuyOfCycle(data.markers)?.let { fb ->
                if (fb.price in lo..hi) {
                    val y = geometry.yOf(fb.price)
                    drawLine(NeonAmber.copy(alpha = 0.6f), Offset(plot.left, y), Offset(plot.right, y), strokeWidth = 1f,
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(3f, 5f)))
                }
            }
            data.lastPrice?.takeIf { it in lo..hi }?.let { p ->
                val y = geometry.yOf(p)
                drawLine(NeonCyan.copy(alpha = 0.7f), Offset(plot.left, y), Offset(plot.right, y), strokeWidth = 1f,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f, 4f)))
                val t = textMeasurer.measure(markerPrice(p), axisStyle.copy(color = NeonCyan))
                drawText(t, topLeft = Offset(plot.right + 4f, y - t.size.height / 2))
            }
            // Trade markers: dots on the overview, triangles and numbers closer in.
            val r = visual.radiusDp.dp.toPx()
            layer.markers.forEach { m ->
                val pos = geometry.markerPosition(m, layer)
                if (visual.triangle) drawChartMarker(pos.x, pos.y, m.type, r.coerceAtLeast(4.dp.toPx()))
                else drawCircle(markerColor(m.type), radius = r, center = pos)
                val seq = m.sequence
                if (visual.numbered && seq != null && seq > 0) {
                    val t = textMeasurer.measure(seq.toString(), axisStyle.copy(color = markerColor(m.type)))
                    val dy = if (m.type.isBuy) r + 2f else -r - 2f - t.size.height
                    drawText(t, topLeft = Offset(pos.x - t.size.width / 2, pos.y + dy))
                }
            }
            badges.forEach { b ->
                drawRoundRect(NeonAmber, b.bounds.topLeft, b.bounds.size,
                    androidx.compose.ui.geometry.CornerRadius(b.bounds.height / 2))
                drawText(b.label, topLeft = Offset(b.bounds.center.x - b.label.size.width / 2, b.bounds.center.y - b.label.size.height / 2))
            }
            // Crosshair: price and time at the finger.
            crosshair.value?.let { c ->
                val x = c.x.coerceIn(plot.left, plot.right)
                val time = tFrom + ((x - plot.left) / plot.width * span).toLong()
                val idx = data.times.binarySearch(time).let { if (it < 0) (-it - 1) else it }.coerceIn(from, to)
                val y = geometry.yOf(data.prices[idx])
                drawLine(TextMuted, Offset(x, plot.top), Offset(x, plot.bottom), strokeWidth = 1f,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f, 4f)))
                drawLine(TextMuted, Offset(plot.left, y), Offset(plot.right, y), strokeWidth = 1f,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f, 4f)))
                val t = textMeasurer.measure(
                    "${markerPrice(data.prices[idx])} · ${tradeLocalTime(data.times[idx])}",
                    axisStyle.copy(color = TextPrimary, background = NeonBg.copy(alpha = 0.85f)),
                )
                drawText(t, topLeft = Offset((x - t.size.width / 2).coerceIn(0f, (size.width - t.size.width).coerceAtLeast(0f)), plot.top))
            }
        }
        if (onExpand != null) {
            Box(
                Modifier.align(Alignment.TopStart).clickable { onExpand() }.padding(4.dp).testTag("chart-expand"),
            ) { Text("⤢", color = TextMuted, fontSize = 12.sp) }
        }
    }
}
