/*
 * Holds the immutable state of a modeling screen: original and draft parameter maps, capital,
 * trading rules, chart metadata and the current and reference results. Derived getters decide what
 * is displayed: isTrial reports whether anything diverges from the starting values, and the
 * compare flag switches both the parameters and the result. All fields are vals, so a change means
 * building a new instance, such as through the generated copy.
 */
package com.telbevio.companion.ui.modeling

import com.telbevio.companion.data.api.ModelingHistory
import com.telbevio.companion.data.api.ModelingResult
import com.telbevio.companion.ui.chart.ChartData
import java.math.BigDecimal

/**
 * rules starts with six known keys set to empty strings, while initialRules starts empty.
 */
data class ModelingState(
  val original: Map<String, String> = emptyMap(),
  val draft: Map<String, String> = emptyMap(),
  val exchange: String = "",
  val pair: String = "",
  val updatedAt: String? = null,
  val compare: Boolean = false,
  val loading: Boolean = false,
  val error: String? = null,
  val result: ModelingResult? = null,
  val referenceResult: ModelingResult? = null,
  val calculationStage: String? = null,
  val capital: String = "",
  val initialCapital: String = "",
  val sourceChart: ChartData? = null,
  val snapshotId: String? = null,
  val chartUpdatedAt: String? = null,
  val chartStart: Long? = null,
  val chartEnd: Long? = null,
  val chartHash: String? = null,
  val chartPair: String? = null,
  val chartPoints: Int = 0,
  val chartMaxStepMs: Long = 0L,
  val rules: Map<String, String> = mapOf(
    "quantity_step" to "",
    "price_tick" to "",
    "cost_step" to "",
    "min_quantity" to "",
    "market_min_cost" to "",
    "execution_min_cost" to "",
  ),
  val rulesNote: String? = null,
  val rulesEdited: Boolean = false,
  val initialRules: Map<String, String> = emptyMap(),
  val history: ModelingHistory? = null,
  val displayChart: ChartData? = null,
  val candleHint: String? = null,
) {
  // True when rules were edited, any parameter differs numerically (or textually) from the original, or capital changed.
  val isTrial: Boolean get() = rulesEdited ||
    draft.any { (key, value) ->
      if (value.toBigDecimalOrNull() != null && original[key]?.toBigDecimalOrNull() != null) value.toBigDecimal().compareTo(original[key]!!.toBigDecimal()) != 0 else value != original[key]
    } ||
    (capital.toBigDecimalOrNull()?.compareTo(initialCapital.toBigDecimalOrNull() ?: BigDecimal.ZERO) ?: 0) != 0

  /**
   * compare shows the original parameters instead of the draft, in step with shownResult.
   */
  val shown: Map<String, String> get() = if (compare) original else draft
  /**
   * Either result may be null, since both default to null.
   */
  val shownResult: ModelingResult? get() = if (compare) referenceResult else result
}
