/*
 * Renders the futures detail screen for one back-stack entry, taking the future's id from the
 * entry's arguments and popping the navigation stack when the screen asks to go back.
 */
package com.telbevio.companion.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telbevio.companion.ui.futures.FuturesDetailScreen

internal class FuturesDetailDestination(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing arguments bundle or a missing "id" key gives an empty string, not null, so the
        // screen always receives a non-null id.
        val futureId = entry.arguments?.getString("id").orEmpty()
        FuturesDetailScreen(
            futureId = futureId,
            onBack = { navController.popBackStack() },
        )
    }
}
