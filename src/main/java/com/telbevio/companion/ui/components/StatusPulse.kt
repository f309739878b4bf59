/*
 * Draws a status dot on a Canvas driven by two independent infinite transitions. One blends the
 * online/offline base color toward amber while armed. The other grows and fades a single ring,
 * drawn only when online. Each frame layers ring, glow and core, so the core stays on top.
 */
package com.telbevio.companion.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telbevio.companion.ui.theme.NeonAmber
import com.telbevio.companion.ui.theme.NeonGreen
import com.telbevio.companion.ui.theme.NeonRed

/**
 * Индикатор статуса: центральная точка + периодически расходящиеся кольца.
 * Живой "пульс" вместо мигающей лампочки. Цвет задаёт [online] (и [armed]).
 */
@Composable
fun StatusPulse(
    online: Boolean,
    modifier: Modifier = Modifier,
    dotSize: Dp = 12.dp,
    armed: Boolean = false,
) {
    val base = if (online) NeonGreen else NeonRed
    // ARMED: плавно перетекаем от базового цвета к янтарному
    // (бесшовное бесконечное моргание).
    val armedMix = rememberInfiniteTransition(label = "armed_blink").animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(500),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "blink",
    )
    // armedMix goes from 0 to 1 in 500 ms and then back, so a full blink lasts one second; at 0.5
    // the color sits halfway between base and amber.
    val color = if (armed) lerp(base, NeonAmber, armedMix.value) else base
    val transition = rememberInfiniteTransition(label = "status_pulse")
    val ring = transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1_600), RepeatMode.Restart),
        label = "ring",
    )

    // The canvas is three dot widths square, for example 36 dp for the default 12 dp dot, which
    // leaves room for the ring and glow around the core.
    Canvas(modifier = modifier.size(dotSize * 3f)) {
        val center = Offset(size.width / 2f, size.height / 2f)
        val coreR = dotSize.toPx() / 2f

        // Расходящиеся кольца только когда онлайн
        if (online) {
            // The ring radius grows from coreR to 3.2·coreR while alpha falls from 0.5 to 0. At
            // ring.value 0.5 that gives 2.1·coreR at alpha 0.25, and Restart snaps both back every
            // 1.6 s.
            val r = coreR + 2.2f * coreR * ring.value
            val alpha = (1f - ring.value) * 0.5f
            drawCircle(color.copy(alpha = alpha), radius = r, center = center)
        }
        // Свечение ядра
        drawCircle(color.copy(alpha = 0.3f), radius = coreR * 1.8f, center = center)
        // Ядро
        drawCircle(color, radius = coreR, center = center)
    }
}
