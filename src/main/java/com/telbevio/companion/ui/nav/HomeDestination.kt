/*
 * Renders the home screen with the padding given at construction and turns its two open actions
 * into navigation calls on the held controller.
 */
package com.telbevio.companion.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telbevio.companion.ui.screens.HomeScreen

internal class HomeDestination(
    private val padding: PaddingValues,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Pairs use the route built by Screen.PairDetail.build, while futures use a hand-written
        // "futures/$id" path; each call pushes a new entry on top of home.
        HomeScreen(
            padding = padding,
            onOpenPair = { sessionId -> navController.navigate(Screen.PairDetail.build(sessionId)) },
            onOpenFuture = { id -> navController.navigate("futures/$id") },
        )
    }
}
