package com.telbevio.companion.ui.settings

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

/**
 * Together with APPLY_WAIT_TRIES: 40 polls × 1500 ms allow about 60 s.
 */
private const val APPLY_POLL_MS = 1500L
private const val APPLY_WAIT_TRIES = 40
const val KEY_TAB_CAPITAL = "tab_capital"

/** Текущее время по устройству как "HH:mm". */
fun nowHhMm(): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())

/** Сумма с двумя знаками; null — прочерк. */
fun fmtMoney(v: Double?): String =
    if (v == null) "—" else "%.2f".format(Locale.US, v)

/** JSON-значение → текст для поля ввода (целые числа без ".0"). */
private fun jsonToText(v: JsonElement): String {
    val prim = v as? JsonPrimitive ?: return v.toString()
    // Checked first so a quoted "5" stays text; JsonNull falls through to its content "null".
    if (prim.isString) return prim.content
    prim.booleanOrNull?.let { return if (it) "true" else "false" }
    // 5.0 becomes "5", while 2.5 stays "2.5".
    prim.doubleOrNull?.let { d ->
        return if (d == d.toLong().toDouble()) d.toLong().toString() else d.toString()
    }
    return prim.content
}

/** Текст из поля ввода → JSON-значение; числа зажимаются в границы поля. null — значение не разобрано. */
fun textToJson(field: SettingField, raw: String): JsonElement? {
    val text = raw.trim()
    return when (field.kind) {
        // Anything other than "true", in any case, becomes false.
        FieldKind.TOGGLE -> JsonPrimitive(text.equals("true", ignoreCase = true))
        FieldKind.PAIR -> if (text.isEmpty()) null else JsonPrimitive(text.uppercase())
        FieldKind.INTEGER -> {
            val n = text.replace(',', '.').toDoubleOrNull() ?: return null
            // Clamped first, then truncated toward zero: 2.9 becomes 2.
            JsonPrimitive(clamp(n, field).toLong())
        }
        FieldKind.NUMBER -> {
            val n = text.replace(',', '.').toDoubleOrNull() ?: return null
            JsonPrimitive(clamp(n, field))
        }
    }
}

private fun clamp(v: Double, field: SettingField): Double {
    var r = v
    field.min?.let { if (r < it) r = it }
    // Max is applied after min, so if min exceeds max the result is max.
    field.effMax()?.let { if (r > it) r = it }
    return r
}

/** Смещение часового пояса устройства от UTC в минутах. */
fun deviceTzOffsetMin(): Int = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000
