/*
 * Paints a dark full-screen backdrop on a Canvas and then places the caller's content over it. The
 * backdrop can be ruled with a 32dp grid and lit by a radial glow near the top. When animated is
 * set, an infinite transition supplies a pulse factor that scales the glow's alpha. Animation also
 * forces the glow on and switches its colour from cyan to violet.
 */
package com.telbevio.companion.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import com.telbevio.companion.ui.theme.CyanOutlineSoft
import com.telbevio.companion.ui.theme.NeonBg
import com.telbevio.companion.ui.theme.NeonCyan
import com.telbevio.companion.ui.theme.NeonViolet

/**
 * Тёмный неоновый фон экрана: сетка, по желанию — свечение сверху; [animated] — свечение «дышит».
 */
@Composable
fun NeonBackground(
    glowEnabled: Boolean = false,
    animated: Boolean = false,
    showGrid: Boolean = true,
    content: @Composable BoxScope.() -> Unit,
) {
    // pulse runs from 0.6 to 1 over 4000 ms and back again, so one full breath takes 8 seconds.
    // Without animation it stays at 1.
    val pulse = if (animated) {
        val t = rememberInfiniteTransition(label = "bg")
        val a by t.animateFloat(
            initialValue = 0.6f, targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(4000, easing = LinearEasing), RepeatMode.Reverse),
            label = "bg_pulse",
        )
        a
    } else 1f
    Box(modifier = Modifier.fillMaxSize().background(NeonBg), contentAlignment = Alignment.TopStart) {
        Canvas(Modifier.fillMaxSize()) {
            if (showGrid) {
                // Lines start at 0 and repeat every 32dp converted to pixels. At density 3 the
                // step is 96px, so a 1080px-wide canvas gets 12 vertical lines at x = 0, 96 …
                // 1056.
                val step = 32.dp.toPx()
                var x = 0f
                while (x < size.width) { drawLine(CyanOutlineSoft, Offset(x, 0f), Offset(x, size.height)); x += step }
                var y = 0f
                while (y < size.height) { drawLine(CyanOutlineSoft, Offset(0f, y), Offset(size.width, y)); y += step }
            }
            if (glowEnabled || animated) {
                val glow = if (animated) NeonViolet else NeonCyan
                // The glow's alpha is 0.16 times pulse, so it swings between 0.096 and 0.16 while
                // animated. The gradient is centred at mid-width, 20% down from the top, with a
                // radius of 60% of the larger side.
                drawRect(
                    Brush.radialGradient(
                        listOf(glow.copy(alpha = 0.16f * pulse), glow.copy(alpha = 0f)),
                        center = Offset(size.width / 2f, size.height * 0.2f),
                        radius = size.maxDimension * 0.6f,
                    )
                )
            }
        }
        // Content is composed after the Canvas, so it draws on top of the grid and the glow.
        content()
    }
}
