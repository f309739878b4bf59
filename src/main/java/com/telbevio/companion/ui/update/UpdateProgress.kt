/*
 * Renders a themed download-progress block: a header with a percentage, a gradient bar drawn on
 * the canvas, and a size line in megabytes. UpdateDownloadProgress turns done and total into a
 * 0..1 fraction and eases it with animateFloatAsState. It also runs an endless 0..1 sweep position
 * from an infinite transition, and reads both values inside drawBehind. When total is not
 * positive, the bar becomes a segment that keeps moving across the track, and sizeLine leaves out
 * the total. Megabyte figures are formatted with Locale.US, so the decimal separator is a dot.
 */
package com.telbevio.companion.ui.update

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telbevio.companion.ui.theme.NeonCyan
import com.telbevio.companion.ui.theme.NeonPink
import com.telbevio.companion.ui.theme.Orbitron
import com.telbevio.companion.ui.theme.ShareTechMono
import com.telbevio.companion.ui.theme.TextMuted
import com.telbevio.companion.ui.theme.TextPrimary

import java.util.Locale

// -------------------------------------------------------------------------------------------------
// Download progress — themed bar with an animated sweep.
// -------------------------------------------------------------------------------------------------

/** Compact byte count in megabytes, for the size line under the bar. */
private fun formatMegabytes(bytes: Long): String =
    java.lang.String.format(Locale.US, "%.1f", bytes / (1024.0 * 1024.0))

/** "done из total МБ", or only "done МБ" when the total is unknown. */
fun sizeLine(done: Long, total: Long): String =
    if (total > 0) "${formatMegabytes(done)} из ${formatMegabytes(total)} МБ"
    else "${formatMegabytes(done)} МБ"

@Composable
fun UpdateDownloadProgress(
    done: Long,
    total: Long,
    modifier: Modifier = Modifier,
) {
    // Any total of zero or below counts as unknown, which also keeps the division on the next line
    // from running with a zero divisor.
    val known = total > 0
    // Clamped to 0..1, so a done value past total still shows 100%. For example, done 5 MB of
    // total 20 MB gives 0.25. With an unknown total the target stays 0.
    val target = if (known) (done.toFloat() / total).coerceIn(0f, 1f) else 0f
    // Eases toward each new target over 300 ms, so the bar slides between progress updates instead
    // of jumping. The percentage text uses the raw target, not this value.
    val animated by animateFloatAsState(
        targetValue = target,
        animationSpec = tween(durationMillis = 300, easing = LinearOutSlowInEasing),
        label = "dlFrac",
    )
    // Runs in both modes. It moves the segment when the total is unknown, and moves the highlight
    // band along a determinate bar.
    val sweep = rememberInfiniteTransition(label = "dl")
    val sweepPos by sweep.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(durationMillis = 1_300, easing = LinearEasing)),
        label = "dlSweep",
    )

    Column(verticalArrangement = Arrangement.Top, modifier = modifier) {
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                "ЗАГРУЗКА",
                style = TextStyle(fontFamily = Orbitron, fontSize = 11.sp, letterSpacing = 3.sp),
                color = NeonCyan,
                modifier = Modifier.weight(1f),
            )
            // toInt truncates, so a fraction of 0.999 shows 99% until done reaches total.
            Text(
                text = if (known) "${(target * 100).toInt()}%" else "…",
                style = TextStyle(fontFamily = ShareTechMono, fontSize = 22.sp),
                color = TextPrimary,
            )
        }
        Spacer(Modifier.height(10.dp))

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(10.dp)
                .clip(RoundedCornerShape(5.dp))
                .background(Color.White.copy(alpha = 0.07f))
                .border(1.dp, Color.White.copy(alpha = 0.06f), RoundedCornerShape(5.dp))
                .drawBehind {
                    val w = size.width
                    val h = size.height
                    // Known total: bar grows from the left edge; unknown: a segment sweeps across.
                    val barStart: Float
                    val barEnd: Float
                    if (known) {
                        barStart = 0f
                        // The 0.02 floor keeps a sliver visible at 0%. For example, a 300 px track
                        // always shows at least 6 px.
                        barEnd = animated.coerceAtLeast(0.02f) * w
                    } else {
                        val segLen = w * 0.32f
                        // As sweepPos goes from 0 to 1, the start moves from -segLen to w, so the
                        // segment enters from past the left edge and leaves fully past the right.
                        // The clip hides the overhang. With w=100 and segLen=32, sweepPos 0 gives
                        // 0 minus 32 to 0, and sweepPos 1 gives 100 to 132.
                        barStart = (w + segLen) * sweepPos - segLen
                        barEnd = barStart + segLen
                    }
                    // Skips drawing when the bar has no width, such as a track that has been laid
                    // out at zero width.
                    if (barEnd <= barStart) return@drawBehind

                    val r = CornerRadius(h / 2f, h / 2f)
                    // The gradient spans the whole track rather than the bar, so the colour at a
                    // given x stays the same as the bar grows.
                    drawRoundRect(
                        brush = Brush.horizontalGradient(
                            colors = listOf(NeonCyan, NeonPink),
                            startX = 0f, endX = w,
                        ),
                        topLeft = Offset(barStart, 0f),
                        size = Size(barEnd - barStart, h),
                        cornerRadius = r,
                    )
                    // The highlight centre travels across the bar's own extent and fades to
                    // transparent 36 dp on each side. It is drawn over the same rectangle, so it
                    // never shows outside the filled part.
                    val sx = barStart + (barEnd - barStart) * sweepPos
                    val band = 36.dp.toPx()
                    drawRoundRect(
                        brush = Brush.horizontalGradient(
                            colors = listOf(
                                Color.Transparent,
                                Color.White.copy(alpha = 0.45f),
                                Color.Transparent,
                            ),
                            startX = sx - band, endX = sx + band,
                        ),
                        topLeft = Offset(barStart, 0f),
                        size = Size(barEnd - barStart, h),
                        cornerRadius = r,
                    )
                },
        )
        Spacer(Modifier.height(8.dp))
        // Built from the raw byte counts rather than the clamped fraction, so it can read more
        // than the total.
        Text(
            text = sizeLine(done, total),
            style = TextStyle(fontFamily = ShareTechMono, fontSize = 12.sp),
            color = TextMuted,
        )
    }
}
