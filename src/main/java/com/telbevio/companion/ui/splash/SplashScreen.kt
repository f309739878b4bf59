/*
 * Decides the startup route and shows an animated neon monogram while that decision runs.
 * SplashScreen reads the saved token and, if one exists, prefetches sessions into ScreenCache
 * within a time limit. It then holds for a minimum time and calls exactly one navigation callback.
 * NeonSignature advances a 2400 ms timeline and a looping beat value, and each frame maps the
 * elapsed time through phase(), partial() and ignite() into trimmed paths, glow, a sweep, the
 * wordmark and a hairline. Native Paths, Paints and a Matrix are remembered once and overwritten
 * on every draw.
 */
package com.telbevio.companion.ui.splash

import android.graphics.BlurMaskFilter
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.telbevio.companion.data.ApiResult
import com.telbevio.companion.data.ScreenCache
import com.telbevio.companion.ui.components.rememberBotRepository
import com.telbevio.companion.ui.components.rememberSessionStore
import com.telbevio.companion.ui.theme.montserrat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

// Upper bound for the session prefetch, and the minimum time the splash stays up.
private const val SPLASH_MAX_MS = 8000L
private const val SPLASH_MIN_MS = 2400L

/**
 * Runs the gate once per entry into composition and draws NeonSignature in parallel, so the
 * animation does not wait on the network.
 */
@Composable
fun SplashScreen(onAuthenticated: () -> Unit, onUnauthenticated: () -> Unit) {
    val sessionStore = rememberSessionStore()
    val botRepo = rememberBotRepository()
    val appContext = LocalContext.current.applicationContext

    // Startup gate: with a saved token, prefetch sessions into the screen cache
    // (bounded by SPLASH_MAX_MS), then hold for at least SPLASH_MIN_MS.
    LaunchedEffect(Unit) {
        // Captured before the token read, so time spent reading the token counts against both
        // limits.
        val started = System.currentTimeMillis()
        // Suspends until the store emits its first value, which may be null or blank.
        val token = sessionStore.tokenFlow.first()
        if (!token.isNullOrBlank()) {
            // The timeout is whatever remains of SPLASH_MAX_MS; a 100 ms token read leaves 7900
            // ms. A non-positive value returns null at once without running the block. On timeout
            // the request is cancelled and nothing is cached.
            withTimeoutOrNull(SPLASH_MAX_MS - (System.currentTimeMillis() - started)) {
                // Any result other than Success is ignored, because navigation does not depend on
                // the prefetch.
                when (val r = botRepo.sessions()) {
                    is ApiResult.Success -> withContext(Dispatchers.IO) {
                        // The cache write runs on the IO dispatcher, off the main thread.
                        ScreenCache.saveSessions(appContext, r.data)
                    }
                    else -> Unit
                }
            }
        }
        // A prefetch that ends at 900 ms waits another 1500 ms; one that takes 3000 ms gives a
        // negative value and no delay.
        val remaining = SPLASH_MIN_MS - (System.currentTimeMillis() - started)
        if (remaining > 0) delay(remaining)
        // The route depends only on whether a token exists, not on whether the session fetch
        // succeeded.
        if (token.isNullOrBlank()) onUnauthenticated() else onAuthenticated()
    }

    NeonSignature()
}

// ── Palette ──────────────────────────────────────────────────────────────────
private val SplashBg = Color(0xFF080C10)
private val Cyan = Color(0xFF00EEFF)
private val Pink = Color(0xFFFF00CC)
private val InkP = Color(0xFFEAFBFF)
private val InkB = Color(0xFFFFD6F0)
private val Word = Color(0xE6EAFBFF)

// ── Easings ──────────────────────────────────────────────────────────────────
private val DrawEase = CubicBezierEasing(0.65f, 0f, 0.35f, 1f)
private val SoftEase = CubicBezierEasing(0.2f, 0.7f, 0.2f, 1f)
private val SweepEase = CubicBezierEasing(0.4f, 0f, 0.2f, 1f)

/** Window [start, start+dur) of the timeline, eased, clamped to 0..1. */
private fun phase(t: Float, start: Float, dur: Float, e: Easing = LinearEasing): Float =
    e.transform(((t - start) / dur).coerceIn(0f, 1f))

/** Ignition curve: ramps up to full, dips to 0.75, then settles back to full. */
private fun ignite(p: Float): Float = when {
    // Stays dark before the ignition window opens.
    p <= 0f -> 0f
    // Rises linearly over the first 35%; p = 0.175 gives 0.5.
    p < 0.35f -> p / 0.35f
    // Falls from 1 to 0.75 between p = 0.35 and 0.55; p = 0.45 gives 1 - 0.5 * 0.25 = 0.875.
    p < 0.55f -> 1f - (p - 0.35f) / 0.2f * 0.25f
    else -> 0.75f + (p - 0.55f) / 0.45f * 0.25f
}

/** The first [fraction] of [src]'s arc length, written into [out]. */
private fun partial(src: Path, fraction: Float, out: Path) {
    // Reset first, so segments from the previous frame are not kept.
    out.reset()
    if (fraction <= 0f) return
    // forceClosed is false, so open strokes are measured as drawn, not closed.
    val pm = PathMeasure(src, false)
    do {
        // Each contour is trimmed to the same fraction of its own length. startWithMoveTo keeps
        // the contours separate instead of joining them with lines.
        pm.getSegment(0f, pm.length * fraction, out, true)
    } while (pm.nextContour())
}

/** Animated neon P/B monogram with the wordmark and a hairline below it. */
@Composable
fun NeonSignature(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // P and B outlines in a 100x100 box.
    val mono = remember { Monogram.build(context) }

    // Scratch paths for the trimmed strokes, reused so drawing allocates no new Path per frame.
    val drawnP = remember { android.graphics.Path() }
    val drawnB = remember { android.graphics.Path() }
    // Device-space copies of the monogram, rewritten each frame.
    val devP = remember { android.graphics.Path() }
    val devB = remember { android.graphics.Path() }
    val matrix = remember { android.graphics.Matrix() }

    // Its mask filter and color are replaced for every glow layer.
    val glow = remember { android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply { style = android.graphics.Paint.Style.FILL } }
    // Below API 28 the glow uses stacked translucent strokes instead of a blur mask filter.
    val hasMaskBlur = android.os.Build.VERSION.SDK_INT >= 28
    // Native Paints, reused across frames.
    val stroke = remember {
        android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            style = android.graphics.Paint.Style.STROKE
            strokeJoin = android.graphics.Paint.Join.ROUND
            strokeCap = android.graphics.Paint.Cap.ROUND
        }
    }
    val fill = remember { android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply { style = android.graphics.Paint.Style.FILL } }
    // Used for the B ink fill, so where B overlaps P the colors lighten rather than cover.
    val screen = remember { PorterDuffXfermode(PorterDuff.Mode.SCREEN) }

    val tT = remember { Animatable(0f) }     // 0..timeline ms
    val tBeat = remember { Animatable(1f) }  // resting-breath heartbeat

    // The timeline runs first, with linear easing, so t equals elapsed milliseconds up to 2400.
    // Only then does the beat drop from 1 to 0.62 and swing between 0.62 and 1 forever, in 1300 ms
    // halves. The intro therefore always draws at full brightness.
    LaunchedEffect(Unit) {
        tT.animateTo(2400f, tween(durationMillis = 2400, easing = LinearEasing))
        tBeat.animateTo(0.62f, tween(durationMillis = 1300, easing = FastOutSlowInEasing))
        while (true) {
            tBeat.animateTo(1f, tween(durationMillis = 1300, easing = FastOutSlowInEasing))
            tBeat.animateTo(0.62f, tween(durationMillis = 1300, easing = FastOutSlowInEasing))
        }
    }

    // Reading the values here recomposes on every animation frame, which feeds fresh t and beat
    // into the Canvas.
    val t = tT.value
    val beat = tBeat.value

    BoxWithConstraints(modifier = modifier.fillMaxSize().background(SplashBg)) {
        // These sizes are pixels: the Canvas uses them directly, and the Text offsets convert them
        // to dp.
        val cw = constraints.maxWidth.toFloat()
        val ch = constraints.maxHeight.toFloat()

        Canvas(modifier = Modifier.fillMaxSize()) {
            // Corner ambience, fading in with reveal.
            val reveal = phase(t, 0f, 1400f, FastOutSlowInEasing)
            // Cyan wash from just left of the top-center, fading in with reveal.
            drawRect(
                brush = Brush.radialGradient(
                    colors = listOf(Cyan.copy(alpha = 0.15f * reveal), Color.Transparent),
                    center = Offset(cw * 0.12f, 0f),
                    radius = cw * 0.8f,
                ),
            )
            // Pink wash from the bottom-right, dimmer than the cyan one.
            drawRect(
                brush = Brush.radialGradient(
                    colors = listOf(Pink.copy(alpha = 0.12f * reveal), Color.Transparent),
                    center = Offset(cw * 0.92f, ch),
                    radius = cw * 0.8f,
                ),
            )

            // Fit the 100-unit monogram box to 62% of the width, centered at 40% of the height.
            val boxSize = cw * 0.62f
            // Pixels per monogram unit; with cw = 1080, boxSize is 669.6 and k is 6.696. Stroke
            // widths and blur radii below are multiplied by k.
            val k = boxSize / 100f
            matrix.setScale(k, k)
            // The translate is applied after the scale, so the offset is in pixels.
            matrix.postTranslate((cw - boxSize) / 2f, ch * 0.40f - boxSize / 2f)

            // mono.p and mono.b are left untouched; the transformed copy is redone each frame
            // because the size can change.
            mono.p.transform(matrix, devP)
            mono.b.transform(matrix, devB)

            // ── draw on (staggered) ──
            val argP = phase(t, 0f, 1100f, DrawEase)
            // B starts 160 ms after P, so P finishes drawing at 1100 ms and B at 1260 ms.
            val argB = phase(t, 160f, 1100f, DrawEase)
            // ── ignition ──
            val litP = ignite(phase(t, 860f, 580f))
            // The ignition windows are 860–1440 ms for P and 1020–1600 ms for B, so ignition
            // starts before the strokes finish drawing.
            val litB = ignite(phase(t, 1020f, 580f))

            partial(devP, argP, drawnP)
            partial(devB, argB, drawnB)

            // The native canvas is needed for Android Paints with mask filters and xfermodes.
            val nc = drawContext.canvas.nativeCanvas
            for ((path, neon, ink, lit, isB) in listOf(
                Glyph(drawnP, Cyan, InkP, litP, false),
                Glyph(drawnB, Pink, InkB, litB, true),
            )) {
                // Halo stroke, then the core stroke; once lit, glow layers and the ink fill.
                stroke.strokeWidth = k * 2.2f
                // Wide, faint halo: 2.2 units wide at 22% of the beat.
                stroke.color = neon.copy(alpha = beat * 0.22f).toArgb()
                nc.drawPath(path, stroke)
                // Thin core stroke at the full beat alpha.
                stroke.strokeWidth = 0.7f * k
                stroke.color = neon.copy(alpha = beat).toArgb()
                nc.drawPath(path, stroke)
                // lit stays 0 until the ignition window opens, so only the strokes appear while
                // the glyphs are drawing on.
                if (lit > 0f) {
                    // API 28+: blurred glow layers; below that, stacked translucent strokes.
                    if (hasMaskBlur) {
                        // Two identical wide layers add up to a stronger outer glow, then a tight
                        // layer sharpens it near the line.
                        val layers = listOf(4.2f to 0.9f, 4.2f to 0.9f, 1.6f to 1.0f)
                        for ((radiusUnits, strength) in layers) {
                            // Radius scales with k, so the glow keeps its size relative to the
                            // monogram.
                            glow.maskFilter = BlurMaskFilter(radiusUnits * k, BlurMaskFilter.Blur.NORMAL)
                            glow.color = neon.copy(alpha = strength * lit * beat).toArgb()
                            nc.drawPath(path, glow)
                        }
                    } else {
                        // Fallback layers run from wide and faint to narrow and stronger, to
                        // imitate a blur falloff.
                        val layers = listOf(4.8f to 0.10f, 3.0f to 0.16f, 1.6f to 0.30f)
                        for ((widthUnits, layerAlpha) in layers) {
                            stroke.strokeWidth = widthUnits * k
                            stroke.color = neon.copy(alpha = layerAlpha * lit * beat).toArgb()
                            nc.drawPath(path, stroke)
                        }
                    }
                    // The fill Paint is shared, so P must clear the xfermode that B set.
                    fill.xfermode = if (isB) screen else null
                    fill.color = ink.copy(alpha = lit * beat).toArgb()
                    // Filling treats the trimmed, open contours as closed.
                    nc.drawPath(path, fill)
                }
            }

            // ── one chrome sweep ──
            val sweep = phase(t, 1250f, 1150f, SweepEase)
            // At 0 or 1 the band lies fully off screen, so nothing is drawn then.
            if (sweep > 0f && sweep < 1f) {
                val bandW = cw * 0.9f
                // x runs from -bandW to cw; with cw = 1000 and sweep = 0.5, that is 1900 * 0.5 -
                // 900 = 50.
                val sx = (cw + bandW) * sweep - bandW
                // Rotates about the canvas center. The tall rectangle below, starting at -0.25·ch,
                // keeps the tilted band covering the corners.
                rotate(degrees = 12f) {
                    translate(left = sx, top = 0f) {
                        drawRect(
                            brush = Brush.horizontalGradient(
                                colorStops = arrayOf(
                                    0f to Color.Transparent,
                                    0.44f to Color.Transparent,
                                    0.5f to Color.White.copy(alpha = 0.09f),
                                    0.56f to Color.Transparent,
                                    1f to Color.Transparent,
                                ),
                                startX = 0f,
                                endX = bandW,
                            ),
                            topLeft = Offset(0f, -ch * 0.25f),
                            size = androidx.compose.ui.geometry.Size(bandW, ch * 1.5f),
                        )
                    }
                }
            }
        }

        // ── lockup: rises in from light ──
        val wt = phase(t, 1180f, 900f, SoftEase)
        // Used to turn the pixel layout fractions into dp offsets and widths.
        val density = LocalDensity.current
        // Fades in between 1180 and 2080 ms at 63% of the height, while letter spacing tightens
        // from 1.05em to 0.62em.
        Text(
            text = "LUMENDESK",
            modifier = Modifier
                .fillMaxWidth()
                .offset(y = with(density) { (ch * 0.63f).toDp() })
                .alpha(wt)
                .then(
                    // blur() is API 31+; below that the fade-in relies on alpha alone.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                        // Blur shrinks from 6 dp to 0 as wt reaches 1.
                        Modifier.blur(((1f - wt) * 6.dp.value).dp)
                    } else {
                        Modifier
                    },
                ),
            style = TextStyle(
                color = Word,
                fontSize = 19.sp,
                fontWeight = FontWeight.ExtraLight,
                fontFamily = montserrat,
                letterSpacing = (1.05f - 0.43f * wt).em,
                textAlign = TextAlign.Center,
            ),
        )

        // ── hairline seal ──
        val hair = phase(t, 1560f, 840f, FastOutSlowInEasing)
        // Skipped until 1560 ms, so no zero-width box is laid out before then.
        if (hair > 0f) {
            // Grows from the center to 46% of the width, just below the wordmark at 69.5% of the
            // height.
            Box(
                Modifier
                    .align(Alignment.TopCenter)
                    .offset(y = with(density) { (ch * 0.695f).toDp() })
                    .width(with(density) { (cw * 0.46f * hair).toDp() })
                    .height(1.dp)
                    .background(
                        Brush.horizontalGradient(
                            listOf(Color.Transparent, Cyan, Pink, Color.Transparent),
                        ),
                    ),
            )
        }
    }
}
