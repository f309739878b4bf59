/*
 * Wraps content in a full-width rounded panel with a 1dp outline in the given colour and 16dp of
 * inner padding.
 */
package com.telbevio.companion.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.telbevio.companion.ui.theme.CyanOutline
import com.telbevio.companion.ui.theme.NeonPanel

/** Карточка на панельном фоне; [color] — цвет рамки. */
@Composable
fun NeonCard(
    modifier: Modifier = Modifier,
    color: Color = CyanOutline,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(16.dp)
    // The caller's modifier is applied first. clip comes before background so the fill follows the
    // 16dp corners, and padding comes last so it sits inside the border.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(NeonPanel)
            .border(1.dp, color, shape)
            .padding(16.dp),
        content = content,
    )
}
