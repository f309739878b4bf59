/*
 * Drives the chart composables with data read from the repository of a new user. stubChart signs
 * the user up, creates one pair, waits for its session and returns the chart payload, and toData
 * turns that payload into ChartData. stubChart has to run before anything reads repo or sid,
 * because both are lateinit and only stubChart sets them. The tests check three things: a pinch
 * narrows the window the chart reports and a double tap restores it; marker details load through
 * loadExecutionDetails for the chart's history; and the group dialog pages both ways and reports
 * when it is dismissed.
 */
package com.telbevio.companion.ui.pair

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.onAllNodesWithText
import com.telbevio.companion.MainLooperTestDispatcher
import com.telbevio.companion.StandIn
import com.telbevio.companion.data.ApiResult
import com.telbevio.companion.data.BotRepository
import com.telbevio.companion.data.api.ChartPayloadDto
import com.telbevio.companion.ui.chart.ChartData
import com.telbevio.companion.ui.chart.ChartMarkerGroup
import com.telbevio.companion.ui.chart.MarkerGroupDialog
import com.telbevio.companion.ui.chart.MarkerDetailsDialog
import com.telbevio.companion.ui.chart.PriceChart
import com.telbevio.companion.ui.chart.loadExecutionDetails
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The price chart over the stand-in's history (J17). */
@RunWith(RobolectricTestRunner::class)
class PriceChartTest {

    /**
     * Composition runs on MainLooperTestDispatcher, so the waits below idle the main looper by
     * hand through ShadowLooper to let posted work and callbacks run.
     */
    private val compose = createComposeRule(MainLooperTestDispatcher())
    /**
     * Only rules carries the annotation, so JUnit applies compose through whatever
     * withHostActivity returns.
     */
    @get:Rule val rules = withHostActivity(compose)

    private lateinit var repo: BotRepository
    private lateinit var sid: String

    private fun stubChart(): ChartPayloadDto {
        StandIn.newUser("chart")
        repo = StandIn.pointApp().botRepository
        runBlocking { repo.createPair("BTC/USDT", "mexc") }
        var id: String? = null
        // The session may not be listed right after createPair, so sessions() is polled up to 10
        // times and stops once a first session id appears. An error reply fails the cast, and if
        // no id ever appears, sid = id!! throws.
        repeat(10) { if (id == null) id = runBlocking { (repo.sessions() as ApiResult.Success).data.firstOrNull()?.session_id } }
        sid = id!!
        // The cast to Success makes any error reply for the chart fail the test at once.
        return runBlocking { (repo.chart(sid) as ApiResult.Success).data.chart }
    }

    /**
     * A null pair becomes an empty string, and the other payload fields are passed to fromCompact
     * in the order it takes them.
     */
    private fun ChartPayloadDto.toData() =
        ChartData.fromCompact(pair ?: "", t0, dt, p, m, last_price, generated_at, lv, blk, marker_groups)

    /** J17: a pinch narrows the shown window, a double tap brings back the whole history. */
    @Test
    fun pinchZoomsAndDoubleTapShowsAll() {
        // window stays null until PriceChart first calls onWindowChange, which the first wait
        // below relies on.
        val data = stubChart().toData()
        var window: LongRange? = null
        compose.setContent { PriceChart(data, onWindowChange = { s, e -> window = s..e }) }
        compose.waitUntil(5_000) { ShadowLooper.idleMainLooper(); window != null }
        // This is the whole span from the first to the last sample, so times of 1000 and 61000
        // give 60000, and the first reported window must match it.
        val full = data.times.last() - data.times.first()
        assertEquals(full, window!!.last - window!!.first)
        compose.onNodeWithTag("price-chart").performTouchInput {
            // The fingers start 40 px apart and end 300 px apart around the centre. That spreads
            // them, which zooms in, so the window must shrink below half of the full span.
            pinch(center - Offset(20f, 0f), center - Offset(150f, 0f), center + Offset(20f, 0f), center + Offset(150f, 0f))
        }
        compose.waitUntil(5_000) { ShadowLooper.idleMainLooper(); window!!.last - window!!.first < full / 2 }
        // A double tap must bring the window back to exactly the full span, not just near it.
        compose.onNodeWithTag("price-chart").performTouchInput { doubleClick(center) }
        compose.waitUntil(5_000) { ShadowLooper.idleMainLooper(); window!!.last - window!!.first == full }
    }

    /** J17: a marker's details are loaded from the history markers of the chart's run. */
    @Test
    fun markerDetailsComeFromTheRun() {
        val chart = stubChart()
        val data = chart.toData()
        // first throws if the chart has no buy marker, so the history must contain at least one.
        val marker = data.markers.first { it.type.isBuy }
        compose.setContent {
            // history_id!! fails the test if the chart payload carries no history id.
            MarkerDetailsDialog(marker, data.pair, load = { loadExecutionDetails(repo, sid, chart.history_id!!, marker) }, onDismiss = {})
        }
        // The wait passes once some text contains " BTC" and the exact text "— BTC" is gone, that
        // is, once a value stands where the dash was.
        compose.waitUntil(10_000) {
            compose.onAllNodesWithText(" BTC", substring = true).fetchSemanticsNodes().isNotEmpty() &&
                compose.onAllNodesWithText("— BTC").fetchSemanticsNodes().isEmpty()
        }
    }

    /** J17: the list of several executions at one place pages with its arrows and closes. */
    @Test
    fun markerGroupPagesAndCloses() {
        val data = stubChart().toData()
        // 150 markers are made by cycling through the chart's markers, so the list is long enough
        // to need a second page.
        val markers = List(150) { data.markers[it % data.markers.size] }
        // The group spans the earliest to the latest marker time, and its count equals the list
        // size.
        val group = ChartMarkerGroup(markers.minOf { it.time }, markers.maxOf { it.time }, 0.0, 0.0, markers.size, 0, 0, 0)
        var closed = false
        // load throws if it is ever called, so paging has to work from the markers passed in,
        // without fetching.
        compose.setContent { MarkerGroupDialog(group, markers, load = { _, _ -> error("paged on the device") }, onMarker = {}, onDismiss = { closed = true }) }
        // "›" must move to page 2 and "‹" back to 1. The waits look for the page numbers as plain
        // text.
        compose.onNodeWithText("›").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("2").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("‹").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("1").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Закрыть").performClick()
        // onDismiss sets closed during the click, so no wait is needed before the check.
        assertTrue(closed)
    }
}
