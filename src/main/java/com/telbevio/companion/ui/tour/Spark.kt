/*
 * Draws a one-off firework burst on a Canvas that fades out about 2.6 seconds after it enters
 * composition. One hundred and eight sparks are generated once from a fixed random seed, 36 from
 * each of three origin points. A single Animatable progress value drives every spark's position,
 * alpha and radius. Each frame redraws all sparks from the formula instead of keeping per-spark
 * state, and once progress reaches 1 nothing is drawn.
 */
package com.telbevio.companion.ui.tour

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.telbevio.companion.ui.theme.neonAmber
import com.telbevio.companion.ui.theme.neonCyan
import com.telbevio.companion.ui.theme.neonGreen
import com.telbevio.companion.ui.theme.neonPink
import com.telbevio.companion.ui.theme.neonViolet
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/**
 * The origin is a fraction of the canvas width and height, and the angle is in radians. The speed
 * is the distance travelled over the whole animation, as a fraction of the canvas's shorter side.
 * The size is a radius in dp.
 */
private data class Spark(val angle: Float, val speed: Float, val color: Color, val size: Float, val origin: Offset)

/** Салют финала: искры разлетаются из нескольких точек и гаснут за пару секунд. */
@Composable
internal fun SparkBurst(modifier: Modifier) {
    /**
     * Each spark picks one of these five colours at random during generation.
     */
    val colors = listOf(neonCyan, neonPink, neonGreen, neonAmber, neonViolet)
    /**
     * Remembered, so the sparks are generated once per entry into composition and are not
     * reshuffled on recomposition.
     */
    val sparks = remember {
        // The fixed seed makes the burst identical every time it is shown.
        val rnd = Random(7)
        // Three origins × 36 sparks = 108 sparks in total.
        listOf(Offset(0.5f, 0.35f), Offset(0.25f, 0.55f), Offset(0.75f, 0.5f)).flatMap { o ->
            List(36) {
                Spark(
                    angle = rnd.nextFloat() * 2f * PI.toFloat(),
                    speed = 0.15f + rnd.nextFloat() * 0.35f,
                    color = colors[rnd.nextInt(colors.size)],
                    size = 2f + rnd.nextFloat() * 4f,
                    origin = o,
                )
            }
        }
    }
    /**
     * Progress runs from 0 to 1 and survives recomposition.
     */
    val t = remember { Animatable(0f) }
    /**
     * Keyed on Unit, so it runs once. Linear easing makes p equal to the fraction of the 2600 ms
     * that has elapsed.
     */
    LaunchedEffect(Unit) { t.animateTo(1f, tween(2600, easing = LinearEasing)) }
    Canvas(modifier) {
        // Reading t.value inside the draw block redraws the canvas on every animation frame.
        val p = t.value
        if (p >= 1f) return@Canvas
        // Scaling travel by the shorter side keeps the burst circular on a non-square canvas.
        val side = size.minDimension
        sparks.forEach { s ->
            // Разлёт по прямой плюс падение вниз; к концу искра гаснет.
            val x = s.origin.x * size.width + cos(s.angle) * s.speed * p * side
            // Screen y grows downward, so the p² term is a parabolic fall. For example, with side
            // = 1000 px and p = 0.5, a spark drops an extra 0.35 × 0.25 × 1000 = 87.5 px on top of
            // its straight flight.
            val y = s.origin.y * size.height + sin(s.angle) * s.speed * p * side + 0.35f * p * p * side
            // Alpha falls linearly to 0, and the radius shrinks to half: a 4 dp spark ends at 2
            // dp.
            drawCircle(s.color.copy(alpha = 1f - p), s.size.dp.toPx() * (1f - p / 2f), Offset(x, y))
        }
    }
}
