/*
 * Renders the price-chart block of a pair detail screen as a composable object whose invoke draws
 * an optional header row, the chart and a trailing spacer. When chart data is present and
 * non-empty, the screen's MutableState holders (tab index, zoom window, fullscreen, help and
 * show-original flags) are read or written from PriceChart callbacks, so chart interactions change
 * screen state directly. Otherwise a placeholder with a status message takes the chart's place.
 * Tab index 1 switches to the modeling view: its own title, no first-buy line, the model window as
 * the fallback zoom and a show-original callback.
 */
package com.telbevio.companion.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telbevio.companion.data.api.SessionCardDto
import com.telbevio.companion.ui.chart.ChartData
import com.telbevio.companion.ui.chart.ChartHelpButton
import com.telbevio.companion.ui.chart.ChartMarker
import com.telbevio.companion.ui.chart.ChartMarkerGroup
import com.telbevio.companion.ui.chart.ChartPlaceholder
import com.telbevio.companion.ui.chart.MarkerResolution
import com.telbevio.companion.ui.chart.PriceChart
import com.telbevio.companion.ui.modeling.ModelingState
import com.telbevio.companion.ui.theme.textFaint
import com.telbevio.companion.ui.theme.textMuted
import com.telbevio.companion.ui.theme.montserrat
import com.telbevio.companion.ui.theme.orbitron
import com.telbevio.companion.ui.tour.tourTarget

/**
 * Plain values here are fixed for the life of the instance, while the MutableState fields are read
 * inside invoke, so changes to them trigger recomposition of this block.
 */
class PairDetailChart(
    private val visibleChart: ChartData?,
    private val compactModel: Boolean,
    private val card: SessionCardDto?,
    private val holdingOriginal: MutableState<Boolean>,
    private val modelState: ModelingState,
    private val modelWindow: LongRange?,
    private val chartHeight: Dp,
    private val selectMarker: (ChartMarker) -> Unit,
    private val onChartWindow: (startSec: Long, endSec: Long) -> Unit,
    private val onMarkerViewport: (startSec: Long, endSec: Long, resolution: MarkerResolution) -> Unit,
    private val selectGroup: (ChartMarkerGroup) -> Unit,
    private val state: PairDetailUiState,
    private val showActual: Boolean,
    private val detailTab: MutableState<Int>,
    private val showChartHelp: MutableState<Boolean>,
    private val chartWindow: MutableState<LongRange?>,
    private val chartFullscreen: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
                val cd = visibleChart
                // Null and empty data both go to the placeholder branch, so PriceChart is only
                // called with a non-empty series.
                if (cd != null && !cd.isEmpty) {
                    // Compact mode drops the whole header row and, further down, the chart's time
                    // axis.
                    if (!compactModel) {
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            val chartTitle = when {
                                // The modeling title is used only on tab 1 when actual trades are
                                // hidden; every other combination gets the general
                                // price-and-trades title.
                                detailTab.value == 1 && !showActual -> "РАСЧЁТНЫЕ СДЕЛКИ"
                                else -> "ЦЕНА И СДЕЛКИ"
                            }
                            Text(chartTitle, style = TextStyle(fontFamily = orbitron, fontSize = 9.sp, letterSpacing = 1.5.sp), color = textMuted)
                            Spacer(Modifier.width(8.dp))
                            Box(modifier = Modifier.tourTarget("pair_chart_help")) {
                                ChartHelpButton(onClick = { showChartHelp.value = true })
                            }
                            // The weighted spacer pushes the age label to the right edge of the
                            // row.
                            Spacer(Modifier.weight(1f))
                            state.chartAgeSec?.let { age ->
                                // Only mention the chart age once it is older than five minutes
                                if (age > 300) {
                                    // Age is in seconds and is shown in whole minutes by integer
                                    // division, e.g. 301 s gives 5 and 725 s gives 12.
                                    Text(
                                        "обновлён ${age / 60} мин назад",
                                        style = TextStyle(fontFamily = montserrat, fontSize = 9.sp),
                                        color = textFaint,
                                    )
                                }
                            }
                        }
                    }
                    Spacer(Modifier.height(4.dp))
                    // The first-buy line needs a tab other than 1 and a non-null card with either
                    // a trade PnL or a drop-from-first-buy value. The reset key joins the tab
                    // index and model snapshot id, e.g. "1:42", so a tab switch or a new snapshot
                    // changes it.
                    PriceChart(
                        data = cd,
                        modifier = Modifier.tourTarget("pair_chart"),
                        height = chartHeight,
                        showFirstBuyLine = detailTab.value != 1 && (card?.trade_pnl_usdt != null || card?.drop_from_first_buy_pct != null),
                        onExpand = { chartFullscreen.value = true },
                        onMarkerClick = selectMarker,
                        priceAxisWidth = null,
                        showTimeAxis = !compactModel,
                        externalWindowSec = when {
                            // A window already held in chartWindow takes priority; on tab 1 the
                            // model window is the fallback, and elsewhere null leaves zooming to
                            // the chart.
                            chartWindow.value != null -> chartWindow.value
                            detailTab.value == 1 -> modelWindow
                            else -> null
                        },
                        onWindowChange = onChartWindow,
                        onShowOriginal = if (detailTab.value == 1) { { v -> holdingOriginal.value = v } } else null,
                        onWindowMarkersChange = onMarkerViewport,
                        onGroupClick = selectGroup,
                        plotResetKey = "${detailTab.value}:${modelState.snapshotId}",
                    )
                } else {
                    // The placeholder uses the chart's height so the layout keeps its size when
                    // data arrives. Its message is picked in order: tab 1 first, then whether the
                    // first load has finished, otherwise the loading text.
                    ChartPlaceholder(
                        Modifier.fillMaxWidth().height(chartHeight),
                        when {
                            detailTab.value == 1 -> "Ждём график выбранной пары"
                            state.firstLoadDone -> "График ещё не пришёл от бота"
                            else -> "загрузка графика…"
                        },
                    )
                }

                // This spacer follows both branches, so the gap below the block is the same with
                // or without data.
                Spacer(Modifier.height(4.dp))
            }
}
