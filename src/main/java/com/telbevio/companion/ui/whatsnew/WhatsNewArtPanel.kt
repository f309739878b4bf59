package com.telbevio.companion.ui.whatsnew

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.telbevio.companion.ui.components.shrinkToFit

/** The top art panel: a faint translucent rounded panel with the slide art centred
 *  inside, surrounded by padding. The art is passed through [shrinkToFit] with a
 *  76dp limit. */
internal class WhatsNewArtPanel(private val page: WhatsNewPage) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Clip comes before background so the tint gets the 12dp corners; padding comes after, so
        // it insets only the art. Alpha 0x0D is 13/255, about 5% white.
        Box(
            Modifier
                .fillMaxSize()
                .testTag("whats_new_art")
                .clip(RoundedCornerShape(12.dp))
                .background(Color(0x0DFFFFFF))
                .padding(14.dp),
            contentAlignment = Alignment.Center,
        ) {
            // This box is centred in the panel, and the art sits at its top-start.
            Box(
                Modifier.shrinkToFit(76.dp),
                contentAlignment = Alignment.TopStart,
            ) { page.art() }
        }
    }
}
