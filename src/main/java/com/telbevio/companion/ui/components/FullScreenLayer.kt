package com.telbevio.companion.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import com.telbevio.companion.ui.auth.consumeEventsPointerInput
import com.telbevio.companion.ui.auth.dismissOnPressPointerInput

/**
 * Слой на весь экран поверх экрана под ним. Под [content] лежит подложка: касание мимо содержимого
 * закрывает слой ([onDismiss]), и ни одно касание не доходит до экрана ниже.
 */
@Composable
fun FullScreenLayer(onDismiss: () -> Unit, content: @Composable BoxScope.() -> Unit) {
    Box(modifier = Modifier.fillMaxSize()) {
        // The scrim is a sibling under the content, not its parent, so a tap the content handles
        // never reaches it.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(onDismiss) { dismissOnPressPointerInput(onDismiss) }
                .pointerInput(Unit) { consumeEventsPointerInput() },
        )
        content()
    }
}
