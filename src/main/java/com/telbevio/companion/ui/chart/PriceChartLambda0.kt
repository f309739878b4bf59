package com.telbevio.companion.ui.chart

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/**
 * Holds every argument of one PriceChart call so the same call can be replayed when this scope
 * recomposes. The three Int masks carry the change flags for those arguments.
 */
class PriceChartLambda0(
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
     * The incoming `$changed` is not used. The flags passed on come from the captured masks
     * instead.
     */
    override operator fun invoke(`$composer`: Composer?, `$changed`: Int) {
      // Setting the low bit of the first mask before updateChangedFlags forces the replayed call
      // to run rather than be skipped.
      PriceChart(this@PriceChartLambda0.`$data`,
              this@PriceChartLambda0.`$modifier`,
              this@PriceChartLambda0.`$strokeWidth`,
              this@PriceChartLambda0.`$showGrid`,
              this@PriceChartLambda0.`$showYTickLabels`,
              this@PriceChartLambda0.`$gestures`,
              this@PriceChartLambda0.`$onReset`,
              this@PriceChartLambda0.`$showAll`,
              this@PriceChartLambda0.`$onRangeChange`,
              this@PriceChartLambda0.`$initialEndMs`,
              this@PriceChartLambda0.`$emptyText`,
              this@PriceChartLambda0.`$smooth`,
              this@PriceChartLambda0.`$showVolume`,
              this@PriceChartLambda0.`$range`,
              this@PriceChartLambda0.`$markSymbol`,
              this@PriceChartLambda0.`$onMarkerClick`,
              this@PriceChartLambda0.`$markerTint`,
              this@PriceChartLambda0.`$onHighlight`,
              this@PriceChartLambda0.`$label`,
              `$composer`,
              updateChangedFlags(this@PriceChartLambda0.`$$changed` or 1),
              this@PriceChartLambda0.`$$changed1`,
              this@PriceChartLambda0.`$$changed2`)
    }
  }
