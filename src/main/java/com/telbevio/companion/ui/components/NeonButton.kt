/*
 * Draws a full-width, 56 dp tall neon-outlined button whose accent color comes from the chosen
 * style. One remembered interaction source goes to the clickable surface and is also read back as
 * a pressed flag. That flag drives the animated fill tint and the glow's blur radius. The outer
 * box stacks a blurred glow layer first and the bordered clickable surface second, so the glow
 * sits behind. Loading and disabled share one active flag that removes the glow, fill and clicks
 * and dims the border and label.
 */
package com.telbevio.companion.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telbevio.companion.ui.theme.neonAmber
import com.telbevio.companion.ui.theme.neonCyan
import com.telbevio.companion.ui.theme.neonGreen
import com.telbevio.companion.ui.theme.neonRed
import com.telbevio.companion.ui.theme.orbitron

/**
 * modifier applies to the outer container, while buttonModifier applies only to the inner
 * clickable surface, so each one reaches a different layer.
 */
@Composable
fun NeonButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    style: NeonButtonStyle = NeonButtonStyle.Primary,
    buttonModifier: Modifier = Modifier
) {
    // The when covers every enum constant, so adding a style forces a color choice here.
    val color = when (style) {
        NeonButtonStyle.Primary -> neonCyan
        NeonButtonStyle.Danger  -> neonRed
        NeonButtonStyle.Success -> neonGreen
        NeonButtonStyle.Warning -> neonAmber
    }

    // Remembered so the pressed state that clickable reports persists across recompositions.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // Loading overrides enabled: enabled=true with loading=true gives false, so taps are ignored
    // while the spinner shows.
    val isActive = enabled && !loading

    // The fill tint eases from 0.06 to 0.18 alpha while pressed.
    val fillColor by animateColorAsState(
        targetValue = if (pressed) color.copy(alpha = 0.18f) else color.copy(alpha = 0.06f),
        label = "bg_alpha"
    )
    // The blur radius grows from 14 dp to 22 dp while pressed. It shows only when the button is
    // active, since the glow layer is skipped otherwise.
    val borderGlow by animateDpAsState(
        targetValue = if (pressed) 22.dp else 14.dp,
        label = "glow_radius"
    )

    Box(modifier = modifier.fillMaxWidth().height(56.dp), contentAlignment = Alignment.TopStart) {
        // Blurred glow layer drawn behind the button while it is usable
        if (isActive) {
            // Same height and corner radius as the surface, so the blur spreads out from the
            // button's outline.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .blur(borderGlow)
                    .alpha(0.55f)
                    .background(color.copy(alpha = 0.20f))
            )
        }
        // With indication set to null, the only press feedback is the animated fill and glow. The
        // border drops to 0.35 alpha when the button is inactive.
        Box(
            modifier = buttonModifier
                .fillMaxWidth()
                .height(56.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(if (isActive) fillColor else Color.Transparent)
                .border(
                    width = 1.5.dp,
                    color = color.copy(alpha = if (isActive) 1.0f else 0.35f),
                    shape = RoundedCornerShape(12.dp)
                )
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    enabled = isActive,
                    onClick = onClick
                ),
            contentAlignment = Alignment.Center
        ) {
            // While loading, the spinner replaces the label and keeps the full accent color even
            // though the button is inactive.
            if (loading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = color,
                    strokeWidth = 2.dp
                )
            } else {
                // The label dims to 0.4 alpha whenever the button is disabled.
                Text(
                    text = text,
                    color = color.copy(alpha = if (isActive) 1f else 0.4f),
                    style = TextStyle(
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = orbitron,
                        letterSpacing = 3.sp
                    )
                )
            }
        }
    }
}
