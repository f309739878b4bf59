/*
 * Stacks an art slot above a scrolling text column, and scales content down to fit its
 * constraints. ArtOverText measures the text first, with a height cap that leaves room for the
 * minimum art height plus the gap. It then sizes the art from whatever height is left, clamped to
 * the min/max range. The text lives in FadingScrollColumn, which scrolls when that cap cuts it
 * short and fades its bottom edge while more content lies below. shrinkToFit is independent: it
 * measures at natural size, then shrinks uniformly through a graphics layer.
 */
package com.telbevio.companion.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import kotlin.math.min
import kotlin.math.roundToInt

@Composable
fun ArtOverText(
    art: @Composable () -> Unit,
    minArt: Dp,
    maxArt: Dp,
    gap: Dp,
    fill: Boolean,
    modifier: Modifier = Modifier,
    text: @Composable ColumnScope.() -> Unit,
) {
    Layout(
        modifier = modifier,
        contents = listOf(
            art,
            { FadingScrollColumn(content = text) },
        ),
        measurePolicy = remember(gap, minArt, maxArt, fill) {
            MultiContentMeasurePolicy { measurables, constraints ->
                val gapPx = gap.roundToPx()
                val minPx = minArt.roundToPx()
                val maxPx = maxArt.roundToPx()
                // Large finite stand-in for an unbounded incoming height.
                val unbounded = 1073741823
                val heightLimit = if (constraints.hasBoundedHeight) {
                    constraints.maxHeight
                } else {
                    unbounded
                }

                // Text can never take more than (available - minimum art - gap) or the art collapses
                // to nothing. This cap is what forces the scroll.
                val textConstraints = Constraints(
                    minWidth = 0,
                    maxWidth = constraints.maxWidth,
                    minHeight = 0,
                    maxHeight = (heightLimit - minPx - gapPx).coerceAtLeast(0),
                )
                // Text is measured before the art because the art height is derived from the text
                // height.
                val textPlaceable = measurables[1].first().measure(textConstraints)

                val width = if (constraints.hasBoundedWidth) {
                    constraints.maxWidth
                } else {
                    textPlaceable.width
                }
                // Art takes the height left over, clamped. With limit 800, text 500, gap 16, min
                // 100 and max 400, the art is 284. With the limit unbounded, the art gets maxPx.
                // Because the text is capped at limit minus min minus gap, the art never falls
                // below minPx when the limit is bounded.
                val artHeight = (heightLimit - textPlaceable.height - gapPx).coerceIn(minPx, maxPx)
                val artPlaceable = measurables[0].first().measure(
                    Constraints.fixed(width = width, height = artHeight)
                )

                val height = when {
                    // With fill, the layout claims the full bounded height and leaves any spare
                    // space below the text.
                    fill && constraints.hasBoundedHeight -> constraints.maxHeight
                    else -> (artHeight + gapPx + textPlaceable.height)
                        .coerceAtMost(heightLimit)
                }

                layout(width, height) {
                    artPlaceable.place(0, 0)
                    // The layout may be wider than the text, so the text is centered horizontally
                    // and starts just below the art and gap.
                    textPlaceable.place((width - textPlaceable.width) / 2, artHeight + gapPx)
                }
            }
        },
    )
}

/**
 * Scales the layout uniformly (width, height, and content) to the largest factor that fits both
 * the incoming width and height constraints, capped at its natural size. Centers the result.
 */
fun Modifier.shrinkToFit(designHeight: Dp = Dp.Unspecified): Modifier = layout { measurable, constraints ->
    val unbounded = Constraints.Infinity
    val widthLimit = if (constraints.hasBoundedWidth) constraints.maxWidth else unbounded
    val natural = measurable.measure(
        Constraints(
            minWidth = 0,
            maxWidth = widthLimit,
            minHeight = 0,
            maxHeight = if (designHeight.isSpecified) {
                // A specified designHeight caps the natural measurement, so content is laid out at
                // that height before any scaling.
                designHeight.roundToPx()
            } else {
                unbounded
            },
        ),
    )

    val fitW = if (constraints.hasBoundedWidth) {
        // coerceAtLeast(1) avoids dividing by zero for empty content. For example, a max width of
        // 300 over a natural width of 600 gives 0.5.
        constraints.maxWidth.toFloat() / natural.width.coerceAtLeast(1)
    } else {
        1f
    }
    val fitH = if (constraints.hasBoundedHeight) {
        constraints.maxHeight.toFloat() / natural.height.coerceAtLeast(1)
    } else {
        1f
    }
    // The smaller ratio wins and is capped at 1, so content is shrunk but never enlarged.
    val scale = min(1f, min(fitW, fitH))
    val scaledW = (natural.width * scale).roundToInt()
    val scaledH = (natural.height * scale).roundToInt()

    layout(scaledW, scaledH) {
        // The layer keeps its natural size and scales about its center. For 600x400 scaled to
        // 300x200, placing it at (-150, -100) makes the shrunk pixels land exactly in the 300x200
        // box.
        natural.placeWithLayer(
            x = (scaledW - natural.width) / 2,
            y = (scaledH - natural.height) / 2,
        ) {
            scaleX = scale
            scaleY = scale
        }
    }
}

@Composable
private fun FadingScrollColumn(content: @Composable ColumnScope.() -> Unit) {
    val scroll = rememberScrollState()
    // Height of the fade band at the bottom of the viewport.
    val fadePx = with(LocalDensity.current) { 32.dp.toPx() }

    // drawWithContent comes before verticalScroll in the chain, so the mask is drawn in viewport
    // coordinates and stays pinned to the visible bottom instead of scrolling with the content.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            // Offscreen so the DstIn gradient masks only this layer's pixels.
            .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
            .drawWithContent {
                drawContent()
                // The fade shows only while content remains below. At the end of the scroll, or
                // when nothing overflows, the text is drawn unmasked.
                if (scroll.canScrollForward) {
                    // With DstIn, the content keeps the gradient's alpha: fully visible at the top
                    // of the band and transparent at the bottom edge.
                    drawRect(
                        brush = Brush.verticalGradient(
                            colors = listOf(Color.Black, Color.Transparent),
                            startY = size.height - fadePx,
                            endY = size.height,
                        ),
                        blendMode = BlendMode.DstIn,
                    )
                }
            }
            .verticalScroll(scroll),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
        content = content,
    )
}
