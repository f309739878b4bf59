package com.telbevio.companion.ui.settings

import java.math.BigDecimal
import java.math.RoundingMode

/** Шаг по умолчанию для float-поля, если явно не задан в SETTING_STEPS. */
private const val DEFAULT_FLOAT_STEP = 0.1

/**
 * Шаг интерактивного изменения значения для полей.
 * Для отсутствующих здесь integer-полей шаг 1; для float — DEFAULT_FLOAT_STEP.
 * Ключ — SettingField.key.
 */
val SETTING_STEPS: Map<String, Double> = mapOf(
    // Капитал
    "tab_capital" to 5.0,
    // Общие
    "check_interval" to 1.0,
    "fee_percentage" to 0.01,
    // Главный цикл (float)
    "initial_buy_percentage" to 0.05,
    "main_buy_step_percentage" to 5.0,
    "dip_percentage" to 0.05,
    "main_dip_increase_per_buy" to 0.05,
    "buy_trigger_gap_pct" to 0.001,
    "profit_percentage" to 0.05,
    "trailing_trigger_gap_pct" to 0.001,
    // Временной интервал
    "time_interval_start_position" to 1.0,
    "time_interval_minutes" to 5.0,
    "interval_buy_step_percentage" to 5.0,
    "interval_dip_percentage" to 1.0,
    "interval_dip_increase_per_buy" to 0.25,
    // Процентная ступень
    "emergency_buy_percentage" to 5.0,
    "timeout_extension_threshold" to 0.5,
    "timeout_extension_minutes" to 5.0,
    // Спайк-гейт
    "spike_lookback_hours" to 1.0,
    "spike_growth_percent" to 1.0,
    "spike_drop_percent" to 0.5,
    // Post-sell гейт
    "post_sell_detect_window_sec" to 1.0,
    "post_sell_drop_percent" to 0.1,
    "post_sell_stag_minutes" to 1.0,
    // Crash-lock
    "crash_lock_window_sec" to 1.0,
    "crash_lock_rebound_percent" to 0.05,
    // Ловец пробоя старта
    "psc_min_dist_to_sell_pct" to 0.5,
    "psc_stagnation_hours" to 1.0,
    "psc_max_buys" to 1.0,
)

/** Шаг интерактивного изменения значения для поля. */
fun settingStep(field: SettingField): Double =
    SETTING_STEPS[field.key] ?: if (field.kind == FieldKind.INTEGER) 1.0 else DEFAULT_FLOAT_STEP

/**
 * Следующее значение поля после шага в направлении [dir]: current + step * dir, но не
 * меньше field.min и не больше effMax(field).
 * Если текущее значение не парсится, берётся значение по умолчанию поля, иначе 0.
 * Считает в BigDecimal, чтобы не накапливалась ошибка округления.
 * Для integer округляет до целого. Возвращает null, если значение не изменилось (уперлось в границу).
 */
fun steppedValue(field: SettingField, raw: String, dir: Int): String? {
    // valueOf goes through the double's string form, so 0.1 becomes exactly 0.1 and not the long
    // binary expansion that BigDecimal(0.1) gives.
    val step = BigDecimal.valueOf(settingStep(field))
    // A decimal comma is accepted as well, so "0,05" parses like "0.05".
    val current = raw.trim().replace(',', '.').toBigDecimalOrNull()
        ?: field.default.trim().toBigDecimalOrNull()
        ?: BigDecimal.ZERO
    var next = current.add(step.multiply(BigDecimal(dir)))
    field.min?.let { lo -> BigDecimal.valueOf(lo).let { if (next < it) next = it } }
    field.effMax()?.let { hi -> BigDecimal.valueOf(hi).let { if (next > it) next = it } }
    // compareTo rather than equals, because BigDecimal equals also compares scale: 5.0 and 5.00
    // would count as different and report a change that did not happen.
    if (next.compareTo(current) == 0) return null
    return when (field.kind) {
        // Rounding happens after clamping, so a non-integer min or max can still end up rounded:
        // with max 3.6 the result is "4".
        FieldKind.INTEGER -> next.setScale(0, RoundingMode.HALF_UP).toPlainString()
        else -> next.stripTrailingZeros().toPlainString() // "12.5", "5", "0.05"
    }
}
