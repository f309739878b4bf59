package com.telbevio.companion.ui.settings

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp

import com.telbevio.companion.ui.theme.montserrat
import com.telbevio.companion.ui.theme.textMuted

/** Визуальная трансформация для числовых полей ввода:
 *  дописывает единицу (USDT/%/x/BTC) после введённого текста — Montserrat, 10sp, textMuted.
 *  Исходные позиции не сдвигаются; позиции внутри суффикса сводятся к концу текста,
 *  так что курсор не заходит в единицу. */
internal class UnitSuffix(private val unit: String) : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        // Empty text gets no suffix, so an empty field shows no unit.
        if (unit.isEmpty() || text.isEmpty()) return TransformedText(text, OffsetMapping.Identity)
        val n = text.length
        val built = buildAnnotatedString {
            append(text)
            withStyle(
                SpanStyle(
                    color = textMuted,
                    fontSize = 10.sp,
                    fontFamily = montserrat,
                ),
            ) { append(" $unit") }
        }
        return TransformedText(built, object : OffsetMapping {
            // Identity holds because the suffix is only appended after the text.
            override fun originalToTransformed(offset: Int) = offset
            // Positions inside the appended " unit" map back to n, the end of the original text.
            override fun transformedToOriginal(offset: Int) = minOf(offset, n)
        })
    }

    /**
     * Equality by unit lets a new instance with the same unit count as unchanged between
     * recompositions.
     */
    override fun equals(other: Any?) = other is UnitSuffix && other.unit == unit
    override fun hashCode() = unit.hashCode()
}
