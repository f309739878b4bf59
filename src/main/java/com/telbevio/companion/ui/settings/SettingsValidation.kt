/*
 * Cleans and checks the raw text of settings fields. filterNumericInput strips keystrokes down to
 * an accepted character set, and checkField trims the text and tests it against the field's kind
 * and bounds. checkField returns Ok, or Bad with a message and often a suggested replacement
 * value. rangeHint turns the bounds into short hint text through fmt.
 */
package com.telbevio.companion.ui.settings

import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToLong

// ── Валидация данных ────────────────────────────────────────────────────────

/** Чистый ввод для числового поля: только цифры, один разделитель и минус в начале. */
fun filterNumericInput(raw: String, allowDecimal: Boolean, allowNegative: Boolean): String {
    val sb = StringBuilder()
    // Only the first '.' or ',' is kept, written as '.', so "1,2.3" becomes "1.23".
    var seenDot = false
    raw.forEachIndexed { i, ch ->
        when {
            ch.isDigit() -> sb.append(ch)
            (ch == '.' || ch == ',') && allowDecimal && !seenDot ->
                { seenDot = true; sb.append('.') }
            // i indexes raw, not the output, so a minus is kept only if it is the very first raw
            // character.
            ch == '-' && allowNegative && i == 0 -> sb.append(ch)
            else -> Unit
        }
    }
    return sb.toString()
}

fun checkField(field: SettingField, raw: String): FieldCheck {
    val v = raw.trim()
    return when (field.kind) {
        FieldKind.TOGGLE -> FieldCheck.Ok
        FieldKind.PAIR -> when {
            v.isEmpty() -> FieldCheck.Bad("Пара не выбрана")
            // The text is uppercased before matching, so "ray/usdt" passes.
            !Regex("^[A-Z0-9]{2,15}/[A-Z0-9]{2,10}$").matches(v.uppercase()) ->
                FieldCheck.Bad("Пара должна быть вида RAY/USDT")
            else -> FieldCheck.Ok
        }
        FieldKind.NUMBER, FieldKind.INTEGER -> {
            if (v.isEmpty()) return FieldCheck.Bad("Пустое значение")
            // Нормализуем разделитель: запятая → точка (ввод с русской/EU клавой)
            val vNorm = v.replace(',', '.')
            val num = vNorm.toDoubleOrNull()
                ?: return FieldCheck.Bad("Это не число", field.default)
            if (num.isNaN() || num.isInfinite()) return FieldCheck.Bad("Недопустимое число", field.default)
            // Fractional INTEGER input such as 2.6 fails here and suggests "3".
            if (field.kind == FieldKind.INTEGER && abs(num - num.roundToLong()) > 1e-9)
                return FieldCheck.Bad("Только целое число", num.roundToLong().toString())
            // A bound violation suggests the violated bound itself as the replacement.
            field.min?.let { if (num < it) return FieldCheck.Bad("Меньше допустимого (${fmt(it)})", fmt(it)) }
            field.effMax()?.let { if (num > it) return FieldCheck.Bad("Больше допустимого (${fmt(it)})", fmt(it)) }
            FieldCheck.Ok
        }
    }
}

/** Подсказка с границами поля (для плейсхолдера/хинта). */
fun rangeHint(field: SettingField): String {
    val max = field.effMax()
    return when {
        field.min != null && max != null -> "от ${fmt(field.min)} до ${fmt(max)}"
        field.min != null -> "не меньше ${fmt(field.min)}"
        max != null -> "не больше ${fmt(max)}"
        else -> ""
    }
}

/** Целое — без дробной части, иначе до 3 знаков без хвостовых нулей. */
private fun fmt(v: Double): String =
    if (v == v.toLong().toDouble()) v.toLong().toString()
    else "%.3f".format(Locale.US, v).trimEnd('0').trimEnd('.')
