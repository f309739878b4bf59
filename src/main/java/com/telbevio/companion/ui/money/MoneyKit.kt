/*
 * Formats money and profit amounts as fixed-decimal text and provides the neon-styled Compose
 * pieces that money screens are built from: cards, captions, label–value rows, notes, buttons,
 * copy fields and spacing. All number formatting uses Locale.US, so the decimal separator is a dot
 * whatever the device locale. signedMoney and signColor split values the same three ways
 * (positive, negative, zero), so a value's sign and its color agree. The composables take strings
 * or content lambdas. Only CopyField keeps local state, a remembered flag for its copied
 * confirmation.
 */
package com.telbevio.companion.ui.money

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telbevio.companion.ui.theme.montserrat
import com.telbevio.companion.ui.theme.neonCyan
import com.telbevio.companion.ui.theme.neonGreen
import com.telbevio.companion.ui.theme.neonPanel
import com.telbevio.companion.ui.theme.neonRed
import com.telbevio.companion.ui.theme.neonViolet
import com.telbevio.companion.ui.theme.orbitron
import com.telbevio.companion.ui.theme.shareTechMono
import com.telbevio.companion.ui.theme.textMuted
import com.telbevio.companion.ui.theme.textPrimary
import com.telbevio.companion.ui.theme.textSecondary

import java.util.Locale

import kotlin.math.abs

import kotlinx.coroutines.delay

/** Знаков после точки у прибыли. */
const val PROFIT_DIGITS = 5

/** Полупрозрачный фон карточек-«стёкол». */
private val GlassBg = neonPanel.copy(alpha = 0.62f)

/** Сумма с двумя знаками после точки. */
fun money(v: Double): String = String.format(Locale.US, "%.2f", v)

/** Прибыль — пять знаков после точки. */
fun profitText(v: Double): String = String.format(Locale.US, "%.5f", v)

/** «+1.50000» / «+0.00000» — «+» ставится и у нуля. */
fun plusProfit(v: Double): String = (if (v >= 0) "+" else "") + profitText(v)

/** Прибыль со знаком, по правилам [signedMoney]. */
fun signedProfit(v: Double): String = signedMoney(v, PROFIT_DIGITS)

/** Строгое правило: «+» только при v>0; ноль — без знака; минус — со знаком «−». */
fun signedMoney(v: Double, digits: Int = 2): String {
    // Formats the absolute value and adds the sign by hand below. digits is built into the
    // pattern, so digits = 5 gives "%.5f". The sign comes from v, not from the rounded text, so
    // -0.001 at two digits becomes "−0.00".
    val s = String.format(Locale.US, "%.${digits}f", abs(v))
    return when {
        // Zero and -0.0 fail both comparisons and fall through to the unsigned branch.
        v > 0 -> "+$s"
        // This is the typographic minus character, not the ASCII hyphen that plusProfit's
        // negatives get from String.format.
        v < 0 -> "−$s"
        else -> s
    }
}

/**
 * Index 0 is January, so monthWord looks up month number m at index m - 1.
 */
private val MONTHS = listOf(
    "январь", "февраль", "март", "апрель", "май", "июнь",
    "июль", "август", "сентябрь", "октябрь", "ноябрь", "декабрь",
)

/** «07.2026» → «июль 2026». Незнакомое — как пришло. */
fun monthWord(label: String): String {
    // Expects "MM.YYYY". Any parts after the second are ignored, and a label with no dot yields a
    // single part.
    val parts = label.split(".")
    // A non-numeric month part, such as "Q3.2026", returns the label unchanged. toIntOrNull
    // accepts a leading zero, so "07" gives 7.
    val m = parts.getOrNull(0)?.toIntOrNull() ?: return label
    val y = parts.getOrNull(1).orEmpty()
    // Months outside 1..12 make getOrNull return null, so "13.2026" or "00.2026" come back as they
    // were.
    val word = MONTHS.getOrNull(m - 1) ?: return label
    // The year is not checked: "7" gives "июль" and "07.abc" gives "июль abc".
    return if (y.isNotEmpty()) "$word $y" else word
}

/** Главная карточка: градиентный фон, неоновая рамка, содержимое по центру. */
@Composable
fun HeroCard(content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(22.dp)
    // Modifier order matters. clip comes before background so the gradient fills only the rounded
    // shape, the border reuses the same shape, and padding comes last so content sits inside the
    // border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color(0xFF0E1A24).copy(alpha = 0.85f),
                        Color(0xFF0A0F16).copy(alpha = 0.85f),
                    ),
                ),
            )
            .border(
                1.dp,
                Brush.linearGradient(
                    listOf(
                        neonCyan.copy(alpha = 0.55f),
                        neonViolet.copy(alpha = 0.45f),
                    ),
                ),
                shape,
            )
            .padding(horizontal = 22.dp, vertical = 26.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        content = content,
    )
}

/** Карточка-«стекло» с тонкой рамкой цвета акцента. */
@Composable
fun GlassCard(
    accent: Color = neonCyan,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(18.dp)
    // The caller's modifier is applied first, so sizing or offsets passed in act outside the
    // card's own clip, background and padding.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(GlassBg)
            .border(1.dp, accent.copy(alpha = 0.22f), shape)
            .padding(18.dp),
        content = content,
    )
}

/** Капсовая подпись с разрядкой. */
@Composable
fun Caps(text: String, color: Color = textMuted) {
    // Kotlin's uppercase() is locale-invariant, so labels uppercase the same way on every device.
    Text(
        text = text.uppercase(),
        color = color,
        style = TextStyle(
            fontSize = 9.sp,
            fontFamily = orbitron,
            letterSpacing = 3.sp,
        ),
    )
}

/** Заголовок экрана: неоновый, с разрядкой. */
@Composable
fun ScreenTitle(text: String) {
    Text(
        text = text,
        color = neonCyan,
        style = TextStyle(
            fontSize = 18.sp,
            fontFamily = orbitron,
            letterSpacing = 4.sp,
        ),
    )
}

/**
 * Строка «подпись — значение»: подпись слева (с необязательной подсказкой под ней),
 * значение справа моноширинным шрифтом. Без [strong] значение приглушено.
 */
@Composable
fun MoneyLine(
    label: String,
    value: String,
    color: Color = textPrimary,
    strong: Boolean = true,
    note: String? = null,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the label column all width left after the value. The value keeps its
        // natural width at the right edge, and long labels wrap instead of pushing it off.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                label,
                color = if (strong) textSecondary else textMuted,
                style = TextStyle(fontSize = 13.sp, fontFamily = montserrat),
            )
            if (note != null) {
                Text(
                    note,
                    color = textMuted,
                    style = TextStyle(fontSize = 10.sp, fontFamily = montserrat),
                )
            }
        }
        // Keeps at least 12dp between a wrapped label and the value.
        Spacer(Modifier.width(12.dp))
        // With strong = false both sides are dimmed: the label switches to textMuted and the value
        // drops to 60% alpha.
        Text(
            value,
            color = if (strong) color else color.copy(alpha = 0.6f),
            style = TextStyle(
                fontSize = 15.sp,
                fontFamily = shareTechMono,
                letterSpacing = 0.5.sp,
            ),
        )
    }
}

/** Тонкая неоновая черта-разделитель внутри карточки. */
@Composable
fun Hairline() {
    // Padding is applied before height, so the box is 17dp tall (8 + 1 + 8) and only the inner 1dp
    // strip gets the background.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp)
            .height(1.dp)
            .background(neonCyan.copy(alpha = 0.10f)),
    )
}

/** Спокойный блок с пояснением и необязательным заголовком. */
@Composable
fun Note(text: String, accent: Color = neonCyan, title: String? = null) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(accent.copy(alpha = 0.07f))
            .border(1.dp, accent.copy(alpha = 0.18f), RoundedCornerShape(14.dp))
            .padding(14.dp),
    ) {
        // The title and its 6dp spacer appear together or not at all, so an untitled note has no
        // gap above its text.
        if (title != null) {
            Text(
                title,
                color = accent,
                style = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFamily = montserrat),
            )
            Spacer(Modifier.height(6.dp))
        }
        Text(
            text,
            color = textSecondary,
            style = TextStyle(fontSize = 12.sp, fontFamily = montserrat, lineHeight = 18.sp),
        )
    }
}

/** Кнопка: неоновая рамка, при [filled] — полупрозрачная заливка цветом акцента. */
@Composable
fun ActionButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    accent: Color = neonCyan,
    filled: Boolean = false,
    enabled: Boolean = true,
) {
    val shape = RoundedCornerShape(12.dp)
    // clickable comes after clip so the ripple stays inside the rounded corners, and before
    // padding so the padded area is part of the touch target.
    Box(
        modifier = modifier
            .clip(shape)
            .background(if (filled) accent.copy(alpha = if (enabled) 0.20f else 0.08f) else Color.Transparent)
            .border(1.dp, accent.copy(alpha = if (enabled) 0.45f else 0.15f), shape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        // When disabled, the clickable ignores taps, and the text, border and fill all fade
        // together.
        Text(
            text.uppercase(),
            color = if (enabled) accent else accent.copy(alpha = 0.35f),
            textAlign = TextAlign.Center,
            style = TextStyle(fontSize = 11.sp, fontFamily = orbitron, letterSpacing = 2.sp),
        )
    }
}

/**
 * Поле только для копирования: нажатие кладёт значение в буфер обмена.
 * Пустое значение показывается как «—» и не копируется.
 */
@Composable
fun CopyField(label: String, value: String, big: Boolean = false) {
    val clipboard = LocalClipboardManager.current
    // The flag is remembered per call site, so each CopyField shows its own confirmation.
    var copied by remember { mutableStateOf(false) }
    // Подтверждение «скопировано» само гаснет.
    LaunchedEffect(copied) {
        // The effect restarts whenever copied changes. When it becomes true it waits 1400 ms and
        // clears the flag, and the false run does nothing. Another tap while the flag is already
        // true does not change the key, so the timer is not restarted and the confirmation fades
        // 1400 ms after the first tap.
        if (copied) {
            delay(1400)
            copied = false
        }
    }
    // While copied is true the border brightens from 20% to 60% alpha, alongside the green hint
    // text.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(neonCyan.copy(alpha = 0.05f))
            .border(
                1.dp,
                neonCyan.copy(alpha = if (copied) 0.6f else 0.2f),
                RoundedCornerShape(14.dp),
            )
            .clickable(enabled = value.isNotBlank()) {
                // Copies the raw value, never the dash placeholder. Clicks are disabled for blank
                // values, including whitespace-only ones.
                clipboard.setText(AnnotatedString(value))
                copied = true
            }
            .padding(horizontal = 16.dp, vertical = 14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Caps(label)
            // The weighted spacer pushes the copy hint to the right edge of the row.
            Spacer(Modifier.weight(1f))
            Text(
                if (copied) "скопировано" else "копировать",
                color = if (copied) neonGreen else neonCyan.copy(alpha = 0.8f),
                style = TextStyle(fontSize = 11.sp, fontFamily = montserrat),
            )
        }
        Spacer(Modifier.height(8.dp))
        // ifBlank also treats whitespace-only values as empty and shows the dash. big switches to
        // 26sp with wide letter spacing.
        Text(
            value.ifBlank { "—" },
            color = textPrimary,
            style = TextStyle(
                fontSize = if (big) 26.sp else 13.sp,
                fontFamily = shareTechMono,
                letterSpacing = if (big) 3.sp else 0.5.sp,
            ),
        )
    }
}

/** Цвет для знака — зелёный/красный/серый. */
fun signColor(v: Double): Color = when {
    // Matches signedMoney's split, so a "+" amount is green, a "−" amount red, and zero or -0.0
    // muted.
    v > 0 -> neonGreen
    v < 0 -> neonRed
    else -> textMuted
}

/** Вертикальный отступ. */
@Composable
fun Gap(h: Int = 14) = Spacer(Modifier.height(h.dp))

/** Спокойная строка по центру, например «ничего нет». */
@Composable
fun Quiet(text: String) {
    // fillMaxWidth is needed for TextAlign.Center to center the text across the whole parent, not
    // just its own width.
    Text(
        text,
        modifier = Modifier.fillMaxWidth().padding(vertical = 18.dp),
        color = textMuted,
        textAlign = TextAlign.Center,
        style = TextStyle(fontSize = 12.sp, fontFamily = montserrat),
    )
}

/** Ряд кнопок в полную ширину. */
@Composable
fun ButtonRow(content: @Composable RowScope.() -> Unit) {
    // Children get 10dp between them. Being in RowScope, they can use Modifier.weight to share the
    // full width.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        content = content,
    )
}
