/*
 * Renders the messages screen with the padding given at construction; the animation scope and
 * back-stack entry are taken only to fit the destination call shape.
 */
package com.telbevio.companion.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.telbevio.companion.ui.screens.MessagesScreen

internal class MessagesDestination(private val padding: PaddingValues) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        MessagesScreen(padding = padding)
    }
}
