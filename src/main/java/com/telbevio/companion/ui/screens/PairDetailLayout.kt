/*
 * Picks one of three arrangements for a pair's detail screen from the space that a
 * BoxWithConstraints reports, and lays out a header, a chart and a tabbed area in it. The class
 * holds every value and state holder the three parts need, and passes them straight through to
 * PairDetailHeader, PairDetailChart and PairDetailTabs. The same size checks that choose the
 * arrangement also set the chart height, and they pass the wide, short and compact flags into the
 * parts.
 */
package com.telbevio.companion.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

import com.telbevio.companion.data.api.SessionCardDto
import com.telbevio.companion.ui.chart.ChartData
import com.telbevio.companion.ui.chart.ChartMarker
import com.telbevio.companion.ui.chart.ChartMarkerGroup
import com.telbevio.companion.ui.chart.MarkerResolution
import com.telbevio.companion.ui.modeling.ModelingState

import kotlin.ranges.LongRange

/**
 * Because it implements a composable function of BoxWithConstraintsScope, an instance can be used
 * as the content of a BoxWithConstraints. The MutableState fields are shared with the parts, so
 * writes made inside them are seen by the caller that owns those states.
 */
internal class PairDetailLayout(
    private val detailTab: MutableState<Int>,
    private val card: SessionCardDto,
    private val state: PairDetailUiState,
    private val online: Boolean,
    private val isDemo: Boolean,
    private val onBack: () -> Unit,
    private val running: Boolean,
    private val onOpenSettings: () -> Unit,
    private val confirmRemovePair: MutableState<Boolean>,
    private val closeArmed: Boolean,
    private val title: String,
    private val accent: Color,
    private val askClose: MutableState<Boolean>,
    private val showCloseHelp: MutableState<Boolean>,
    private val sessionId: String,
    private val showCapital: MutableState<Boolean>,
    private val visibleChart: ChartData?,
    private val holdingOriginal: MutableState<Boolean>,
    private val modelState: ModelingState,
    private val modelWindow: LongRange?,
    private val selectMarker: (ChartMarker) -> Unit,
    private val onChartWindow: (Long, Long) -> Unit,
    private val onMarkerViewport: (Long, Long, MarkerResolution) -> Unit,
    private val selectGroup: (ChartMarkerGroup) -> Unit,
    private val showActual: Boolean,
    private val showChartHelp: MutableState<Boolean>,
    private val chartWindow: MutableState<LongRange?>,
    private val chartFullscreen: MutableState<Boolean>,
    private val accountKey: String,
    private val panel: @Composable (Boolean, Boolean) -> Unit,
    private val openPosition: MutableState<Boolean>,
    private val canSend: Boolean,
    private val confirmTransfer: MutableState<Boolean>,
    private val confirmAction: MutableState<String?>,
) : @Composable (BoxWithConstraintsScope) -> Unit {
    @Composable
    override fun invoke(
        boxScope: BoxWithConstraintsScope
    ) {
        // Wide needs more than 520dp of width and a width above 1.2 times the height. For example,
        // 800x400dp is wide because 800 is greater than 480.
        val wide = boxScope.maxWidth > 520.dp && boxScope.maxWidth > boxScope.maxHeight * 1.2f
        // Short needs a width of at most 520dp, so it can never be true together with wide.
        val short = boxScope.maxHeight < 360.dp && boxScope.maxWidth <= 520.dp
        // Tab index 1 gets a smaller chart when the height is under 600dp or the font scale is
        // above 1.15.
        val compactModeling = detailTab.value == 1 && (boxScope.maxHeight < 600.dp || LocalDensity.current.fontScale > 1.15f)
        // The first matching case wins, so compactModeling only shrinks the chart when the layout
        // is neither short nor wide. For a short height of 300dp, 150dp is clamped to 130dp.
        val chartHeight = when {
            short -> (boxScope.maxHeight * 0.50f).coerceIn(74.dp, 130.dp)
            wide -> (boxScope.maxHeight * 0.35f).coerceIn(64.dp, 190.dp)
            // A height of 500dp gives 90dp, which is clamped to 80dp.
            compactModeling -> (boxScope.maxHeight * 0.18f).coerceIn(34.dp, 80.dp)
            else -> (boxScope.maxHeight * 0.26f).coerceIn(64.dp, 230.dp)
        }
        // PairDetailHeader is built with these values and then invoked at once. The wide flag is
        // passed so that the header can adapt to the side-by-side layout.
        val header: @Composable () -> Unit = {
            PairDetailHeader(
                card,
                state,
                online,
                isDemo,
                onBack,
                running,
                onOpenSettings,
                confirmRemovePair,
                closeArmed,
                title,
                wide,
                accent,
                askClose,
                showCloseHelp,
                sessionId,
                showCapital,
            )()
        }
        // Every branch uses this same block, and the chart always receives the chartHeight worked
        // out above.
        val chartBlock: @Composable () -> Unit = {
            PairDetailChart(
                visibleChart,
                compactModeling,
                card,
                holdingOriginal,
                modelState,
                modelWindow,
                chartHeight,
                selectMarker,
                onChartWindow,
                onMarkerViewport,
                selectGroup,
                state,
                showActual,
                detailTab,
                showChartHelp,
                chartWindow,
                chartFullscreen,
            )()
        }
        // Declared as a ColumnScope extension so it can be handed to Column as content directly,
        // or called inside the stacked Column.
        val tabs: @Composable ColumnScope.() -> Unit = {
            PairDetailTabs(
                detailTab,
                short,
                accountKey,
                sessionId,
                state,
                panel,
                compactModeling,
                card,
                running,
                openPosition,
                isDemo,
                online,
                canSend,
                confirmTransfer,
                confirmAction,
            )
        }
        // Wide: header and chart beside the tabs; short: chart beside the tabs under the header; else stacked.
        if (wide) {
            // The 1 to 1.15 weights give the tabs about 53.5% of the width, and the header plus
            // chart get the rest.
            Row(
                Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Column(Modifier.weight(1f)) { header(); chartBlock() }
                Column(Modifier.weight(1.15f).fillMaxSize(), content = tabs)
            }
        } else if (short) {
            // The header keeps its natural height, and the row below takes all the remaining
            // height through weight(1f).
            Column(Modifier.fillMaxSize()) {
                header()
                Row(
                    Modifier.weight(1f).fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The chart gets 35% of the row width and the tabs get 65%.
                    Column(Modifier.weight(.35f)) { chartBlock() }
                    Column(Modifier.weight(.65f).fillMaxSize(), content = tabs)
                }
            }
        } else {
            // Without weights, the header, chart and tabs stack at their own heights in this
            // order.
            Column(Modifier.fillMaxSize()) {
                header()
                chartBlock()
                tabs()
            }
        }
    }
}
