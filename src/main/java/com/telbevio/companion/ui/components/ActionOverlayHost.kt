/*
 * Draws a full-screen progress overlay, with a spinner and a centred message, whenever
 * ActionOverlay.text holds a value. When it holds nothing, the host draws nothing at all. The
 * Column dims everything behind it with 70% black.
 */
package com.telbevio.companion.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telbevio.companion.ui.auth.consumeEventsPointerInput
import com.telbevio.companion.ui.state.ActionOverlay
import com.telbevio.companion.ui.theme.Montserrat
import com.telbevio.companion.ui.theme.NeonCyan
import com.telbevio.companion.ui.theme.TextPrimary

/** Оверлей «бот работает…» поверх всего, пока ActionOverlay показывает текст. */
@Composable
fun ActionOverlayHost() {
    // When the text is null, the function returns before any layout is emitted, so the host adds
    // nothing to the tree while idle.
    val text = ActionOverlay.text ?: return
    // pointerInput comes before padding, so the consumeEventsPointerInput handler covers the whole
    // dimmed area, including the 32dp margin.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.7f))
            .pointerInput(Unit) { consumeEventsPointerInput() }
            .padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // A fixed 36dp spinner with a thin 2dp stroke. It is given no progress value, so it spins
        // indefinitely.
        CircularProgressIndicator(color = NeonCyan, strokeWidth = 2.dp, modifier = Modifier.size(36.dp))
        Spacer(Modifier.height(18.dp))
        Text(text, color = TextPrimary, textAlign = TextAlign.Center, style = TextStyle(fontFamily = Montserrat, fontSize = 14.sp))
    }
}
