package com.telbevio.companion.ui.chart

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/**
 * Same replay holder as PriceChartLambda0. It keeps an identical argument list, so the two must
 * change together whenever the PriceChart signature changes.
 */
class PriceChartLambda11(
    val `$data`: ChartData,
    val `$modifier`: Modifier,
    val `$strokeWidth`: Dp,
    val `$showGrid`: Boolean,
    val `$showYTickLabels`: Boolean,
    val `$gestures`: Boolean,
    val `$onReset`: (() -> Unit)?,
    val `$showAll`: Boolean,
    val `$onRangeChange`: ((ChartRange) -> Unit)?,
    val `$initialEndMs`: Long?,
    val `$emptyText`: String,
    val `$smooth`: Boolean,
    val `$showVolume`: Boolean,
    val `$range`: LongRange,
    val `$markSymbol`: (@Composable () -> Unit)?,
    val `$onMarkerClick`: ((ChartMarker) -> Unit)?,
    val `$markerTint`: (@Composable (ChartMarker) -> Color)?,
    val `$onHighlight`: ((Boolean) -> Unit)?,
    val `$label`: String,
    val `$$changed`: Int,
    val `$$changed1`: Int,
    val `$$changed2`: Int,
) : Function2<Composer?, Int, Unit> {
    /**
     * The `$changed` passed in here is ignored. Only the captured masks decide what PriceChart
     * sees as changed.
     */
    override operator fun invoke(`$composer`: Composer?, `$changed`: Int) {
      // The `or 1` marks the first mask as forced, so PriceChart recomposes with the captured
      // values even if nothing else changed.
      PriceChart(this@PriceChartLambda11.`$data`,
              this@PriceChartLambda11.`$modifier`,
              this@PriceChartLambda11.`$strokeWidth`,
              this@PriceChartLambda11.`$showGrid`,
              this@PriceChartLambda11.`$showYTickLabels`,
              this@PriceChartLambda11.`$gestures`,
              this@PriceChartLambda11.`$onReset`,
              this@PriceChartLambda11.`$showAll`,
              this@PriceChartLambda11.`$onRangeChange`,
              this@PriceChartLambda11.`$initialEndMs`,
              this@PriceChartLambda11.`$emptyText`,
              this@PriceChartLambda11.`$smooth`,
              this@PriceChartLambda11.`$showVolume`,
              this@PriceChartLambda11.`$range`,
              this@PriceChartLambda11.`$markSymbol`,
              this@PriceChartLambda11.`$onMarkerClick`,
              this@PriceChartLambda11.`$markerTint`,
              this@PriceChartLambda11.`$onHighlight`,
              this@PriceChartLambda11.`$label`,
              `$composer`,
              updateChangedFlags(this@PriceChartLambda11.`$$changed` or 1),
              this@PriceChartLambda11.`$$changed1`,
              this@PriceChartLambda11.`$$changed2`)
    }
  }
