package com.telbevio.companion.ui.chart

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telbevio.companion.ui.theme.shareTechMono

/**
 * Marker with its sequence number: a numbered marker gets a halo and the digits drawn over it;
 * PSC digits take the marker colour. Buy digits sit low and sell digits high, so they cover as
 * little of the chart as they can.
 */
@Composable
fun NumberedMarker(
    type: MarkerType,
    seq: Int?,
    modifier: Modifier = Modifier,
) {
    // A null, zero or negative seq shows the plain marker with no halo or digits.
    val hasSeq = seq != null && seq > 0
    val number = if (hasSeq) seq else null
    val color = markerColor(type)
    // Two-digit numbers use the full 34dp box, one-digit numbers use 30dp.
    val symDp = if (number != null && number >= 10) 34.dp else 30.dp

    Box(modifier = modifier.size(34.dp), contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(symDp)) {
            val cx = size.width / 2f
            val cy = size.height / 2f

            if (number != null) {
                // The halo radius of 0.62 × the size is larger than half the canvas, so the glow
                // reaches past its edge. For example, on 34dp it is about 21dp against a 17dp
                // half-width. It is drawn before the marker so the marker sits on top.
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(
                            color.copy(alpha = 0.28f),
                            Color.Transparent,
                        ),
                        center = Offset(cx, cy),
                        radius = size.minDimension * 0.62f,
                    ),
                    radius = size.minDimension * 0.62f,
                    center = Offset(cx, cy),
                )
            }

            // A numbered marker is larger so the digits fit: on 30dp the radius is 13.2dp instead
            // of 10.2dp.
            val r = size.minDimension * if (number != null) 0.44f else 0.34f
            drawChartMarker(cx, cy, type, r)
        }

        if (number != null) {
            // Buy digits shift down and sell digits shift up, matching their bottom and top
            // placement.
            val nudge = if (type.isBuy) 3.dp else (-3).dp
            val txt = number.toString()
            val textColor = when {
                type.isPsc -> color // PSC digits take the marker colour
                type.isBuy -> Color(0xFF04140C) // buy: dark digits
                else -> Color(0xFF1A0408) // sell: dark digits
            }
            Text(
                text = txt,
                modifier = Modifier.offset(y = nudge),
                color = textColor,
                style = TextStyle(
                    fontFamily = shareTechMono,
                    fontSize = if (number >= 10) 10.sp else 11.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.sp,
                ),
            )
        }
    }
}
