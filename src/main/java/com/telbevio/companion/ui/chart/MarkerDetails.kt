/*
 * Loads and shows the details of chart execution markers. loadExecutionDetails asks the repository
 * for the markers at one marker's exact time and picks the matching one. markerPageFromJson turns
 * a response object into a MarkerPage, and two dialogs display the results. MarkerDetailsDialog
 * shows a marker at once and swaps in the loaded version when a loader is given. MarkerGroupDialog
 * pages through a group either in memory or by cursor loads, keeping a stack of cursors so going
 * back just pops the last one, and all its state resets when the group changes.
 */
package com.telbevio.companion.ui.chart

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telbevio.companion.data.ApiResult
import com.telbevio.companion.data.BotRepository
import com.telbevio.companion.ui.theme.montserrat
import com.telbevio.companion.ui.theme.neonAmber
import com.telbevio.companion.ui.theme.neonCyan
import com.telbevio.companion.ui.theme.neonPanel
import com.telbevio.companion.ui.theme.shareTechMono
import com.telbevio.companion.ui.theme.textMuted
import com.telbevio.companion.ui.theme.textSecondary

import java.math.BigDecimal

import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.long

/**
 * Queries the time range from marker.time to marker.time, so only markers at that exact timestamp
 * come back; errors from the request or from parsing are returned unchanged.
 */
suspend fun loadExecutionDetails(
    repo: BotRepository,
    session: String,
    run: String,
    marker: ChartMarker
): ApiResult<ChartMarker> =
    when (val response = repo.historyMarkers(session, marker.time, marker.time, run)) {
        is ApiResult.Error -> response
        is ApiResult.Success -> when (val page = markerPageFromJson(response.data)) {
            is ApiResult.Error -> page
            is ApiResult.Success -> page.data.items.firstOrNull {
                // A match needs time, price and type all equal, with price compared as an exact
                // Double; if nothing on the returned page matches, the result is the "Нет
                // подробностей" error.
                it.time == marker.time && it.price == marker.price && it.type == marker.type
            }?.let { ApiResult.Success(it) } ?: ApiResult.Error("Нет подробностей")
        }
    }

/**
 * The keys items, more, next_time and next_key, and each item's time, price and type, are
 * required. getValue throws on a missing key and the primitive accessors throw on a wrong type,
 * and the catch turns any throw into one error, so a single malformed item discards the whole
 * page. Optional fields become null when absent or not numeric.
 */
fun markerPageFromJson(raw: JsonObject): ApiResult<MarkerPage> =
    try {
        ApiResult.Success(
            MarkerPage(
                items = raw.getValue("items").jsonArray.map { item ->
                    val row = item.jsonObject
                    ChartMarker(
                        time = row.getValue("time").jsonPrimitive.long,
                        price = row.getValue("price").jsonPrimitive.double,
                        type = requireNotNull(MarkerType.fromCode(row.getValue("type").jsonPrimitive.int)),
                        improvementPct = row["improvement_pct"]?.jsonPrimitive?.doubleOrNull,
                        sequence = row["cycle_seq"]?.jsonPrimitive?.intOrNull,
                        quantity = row["amount_coin"]?.jsonPrimitive?.doubleOrNull,
                        amount = row["amount_usdt"]?.jsonPrimitive?.doubleOrNull,
                        profit = row["profit_usdt"]?.jsonPrimitive?.doubleOrNull
                    )
                },
                more = raw.getValue("more").jsonPrimitive.boolean,
                nextTime = raw.getValue("next_time").jsonPrimitive.long,
                nextKey = raw.getValue("next_key").jsonPrimitive.content
            )
        )
    } catch (_: Exception) {
        ApiResult.Error("Не удалось прочитать отметки. Повторите загрузку.")
    }

internal fun markerTime(time: Long): String = tradeLocalTime(time)

/**
 * valueOf plus stripTrailingZeros and toPlainString give 1.50 as "1.5" and 1.0E-5 as "0.00001"
 * rather than scientific notation.
 */
internal fun markerPrice(price: Double): String = BigDecimal.valueOf(price).stripTrailingZeros().toPlainString()

@Composable
fun MarkerDetailsDialog(
    marker: ChartMarker,
    pair: String = "",
    load: (suspend () -> ApiResult<ChartMarker>)? = null,
    onDismiss: () -> Unit
) {
    // Starts from the marker as passed, so the dialog has content before any load finishes; keying
    // on marker resets this state for a new marker.
    var detailed by remember(marker) { mutableStateOf(marker) }
    // Starts true only when a loader exists, so no spinner shows when there is nothing to load.
    var loading by remember(marker) { mutableStateOf(load != null) }
    var error by remember(marker) { mutableStateOf<String?>(null) }
    LaunchedEffect(marker) {
        if (load == null) {
            loading = false
            return@LaunchedEffect
        }
        when (val response = load()) {
            is ApiResult.Success -> detailed = response.data
            is ApiResult.Error -> error = "Подробности пока недоступны"
        }
        loading = false
    }
    ExecutionDialog(detailed, pair, onDismiss, loading = loading, error = error)
}

@Composable
fun MarkerGroupDialog(
    group: ChartMarkerGroup,
    local: List<ChartMarker>?,
    load: suspend (Long, String) -> ApiResult<MarkerPage>,
    onMarker: (ChartMarker) -> Unit,
    onDismiss: () -> Unit
) {
    // One (time, key) cursor per visited page; the last one is the page shown.
    var cursors by remember(group) { mutableStateOf(listOf(0L to "")) }
    var page by remember(group) { mutableStateOf<MarkerPage?>(null) }
    var error by remember(group) { mutableStateOf<String?>(null) }
    var loading by remember(group) { mutableStateOf(false) }
    var retry by remember(group) { mutableIntStateOf(0) }
    // Zero-based page number; pushing or popping a cursor changes it and restarts the effect
    // below.
    val index = cursors.lastIndex
    // Keying on retry lets the retry button rerun the same page load by incrementing it.
    LaunchedEffect(group, index, retry) {
        loading = true
        error = null
        // Clearing page hides the old list and the navigation row while the next page loads.
        page = null
        // Local markers are paged in memory, 100 per page.
        val response = local?.let { markers ->
            val items = markers.sortedWith(compareBy<ChartMarker> { it.time }.thenBy { it.price }).drop(index * 100).take(100)
            // With 250 local markers, index 2 drops 200 and takes 50, and more is 300 < 250,
            // false; index 1 gives more as 200 < 250, true. The cursor fields are left as 0 and ""
            // here.
            ApiResult.Success(MarkerPage(items, (index + 1) * 100 < markers.size, 0, ""))
        } ?: cursors.last().let { (time, key) -> load(time, key) }
        when (response) {
            is ApiResult.Success -> page = response.data
            is ApiResult.Error -> error = response.message
        }
        loading = false
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Закрыть") } },
        containerColor = neonPanel,
        title = {},
        text = {
            Column(Modifier.fillMaxWidth().heightIn(max = 410.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Несколько исполнений в этом месте", color = textSecondary, fontSize = 11.sp, fontFamily = montserrat)
                if (loading) CircularProgressIndicator(Modifier.size(24.dp), color = neonCyan)
                error?.let {
                    Text(it, color = neonAmber, fontSize = 12.sp, fontFamily = montserrat)
                    TextButton(onClick = { retry++ }) { Text("Повторить") }
                }
                page?.let { result ->
                    LazyColumn(Modifier.weight(1f, false).testTag("marker-page"), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        itemsIndexed(result.items) { i, _ -> markerRow(result.items, i, onMarker) }
                    }
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                        // Pops the newest cursor, which lowers index and reloads the previous
                        // page; it is disabled on the first page, so the initial cursor is never
                        // removed.
                        TextButton(onClick = { cursors = cursors.dropLast(1) }, enabled = index > 0) { Text("‹") }
                        // Shows the page number one-based.
                        Text("${index + 1}", color = textMuted, fontFamily = shareTechMono, modifier = Modifier.padding(top = 14.dp))
                        // Pushes the cursor returned with this page; for local pages only the
                        // resulting index matters.
                        TextButton(onClick = { cursors = cursors + (result.nextTime to result.nextKey) }, enabled = result.more) { Text("›") }
                    }
                }
            }
        }
    )
}
