/*
 * Renders text with a glow by stacking two copies of it in a centred Box.
 */
package com.telbevio.companion.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telbevio.companion.ui.theme.NeonCyan
import com.telbevio.companion.ui.theme.TextPrimary

/** Текст с неоновым свечением: размытая копия цвета [glowColor] под ним. */
@Composable
fun NeonText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = TextPrimary,
    style: TextStyle = TextStyle.Default,
    glowColor: Color = NeonCyan,
    glowRadius: Dp = 16.dp,
) {
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // The blurred copy is drawn first, so it lies beneath the sharp one. Both copies share
        // style, so their glyphs line up, and only the glow is softened by glowRadius.
        Text(text = text, color = glowColor, style = style, modifier = Modifier.blur(glowRadius))
        Text(text = text, color = color, style = style)
    }
}
