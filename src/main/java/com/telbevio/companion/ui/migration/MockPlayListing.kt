/*
 * Draws a small mock of a Google Play store page: a title, an app header with an icon tile and
 * name lines, an install button and two check rows. The function adds no outer container, so the
 * caller's layout arranges these pieces.
 */
package com.telbevio.companion.ui.migration

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telbevio.companion.ui.theme.montserrat
import com.telbevio.companion.ui.theme.orbitron
import com.telbevio.companion.ui.theme.textMuted
import com.telbevio.companion.ui.theme.textPrimary

@Composable
internal fun MockPlayListing() {
    MockTitle("Google Play")
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The 40dp tile is clipped to rounded corners before the gradient is painted, so the
        // gradient fills only the rounded shape, with the letter centred on it.
        Box(
            Modifier.size(40.dp).clip(RoundedCornerShape(11.dp))
                .background(Brush.linearGradient(listOf(KcGreen, KcGreenDeep))),
            contentAlignment = Alignment.Center,
        ) { Text("B", color = Color.White, style = TextStyle(fontFamily = orbitron, fontSize = 18.sp)) }
        Spacer(Modifier.width(8.dp))
        Column {
            Text("Bybit", color = textPrimary,
                style = TextStyle(fontFamily = montserrat, fontSize = 11.sp, fontWeight = FontWeight.SemiBold))
            // The subtitle gives the developer and the category ("Finance") in a muted 8sp style
            // under the 11sp name.
            Text("Bybit · Финансы", color = textMuted,
                style = TextStyle(fontFamily = montserrat, fontSize = 8.sp))
        }
    }
    Spacer(Modifier.height(10.dp))
    MockButton("Установить")
    Spacer(Modifier.height(10.dp))
    // The first row confirms the developer name with a tick, and the second warns with "!" that
    // look-alike names are fakes.
    MockRow("Разработчик: Bybit", false, true, "✓")
    MockRow("Похожие названия — подделки", false, true, "!")
}
