package com.telbevio.companion.ui.splash

import android.content.Context
import android.graphics.Path
import androidx.compose.ui.graphics.Color

/**
 * Контуры монограммы P/B в поле 100×100: внешний контур буквы по часовой стрелке, просветы — против,
 * так что заливка оставляет их пустыми. B заходит на чашу P.
 */
class Monogram(val p: Path, val b: Path) {
    companion object {
        @Suppress("UNUSED_PARAMETER")
        fun build(context: Context): Monogram {
            val p = Path().apply {
                moveTo(14f, 82f); lineTo(14f, 18f); lineTo(40f, 18f)
                cubicTo(62f, 18f, 62f, 54f, 40f, 54f)
                lineTo(24f, 54f); lineTo(24f, 82f); close()
                moveTo(24f, 28f); lineTo(24f, 44f); lineTo(40f, 44f)
                cubicTo(50f, 44f, 50f, 28f, 40f, 28f); close()
            }
            val b = Path().apply {
                moveTo(42f, 82f); lineTo(42f, 18f); lineTo(66f, 18f)
                cubicTo(84f, 18f, 84f, 48f, 68f, 48f)
                cubicTo(90f, 48f, 90f, 82f, 68f, 82f); close()
                moveTo(52f, 27f); lineTo(52f, 42f); lineTo(65f, 42f)
                cubicTo(73f, 42f, 73f, 27f, 65f, 27f); close()
                moveTo(52f, 55f); lineTo(52f, 73f); lineTo(67f, 73f)
                cubicTo(77f, 73f, 77f, 55f, 67f, 55f); close()
            }
            return Monogram(p, b)
        }
    }
}

/** Одна буква монограммы в кадре: видимая часть контура, цвета свечения и заливки, накал. */
internal data class Glyph(val path: Path, val neon: Color, val ink: Color, val lit: Float, val isB: Boolean)
