/*
 * Shows pair detail from locally created demo state rather than anything read from the back-stack
 * entry, with back popping the stack and the tour action navigating to the "tour_settings" route.
 */
package com.telbevio.companion.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telbevio.companion.ui.screens.PairDetailScreen
import com.telbevio.companion.ui.tour.demoPairState

/** Pair detail backed by a remembered demo state. */
internal class PairDetailDestination(
    private val padding: PaddingValues,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // remember builds the demo state once while this entry stays in composition, instead of
        // rebuilding it on every recomposition.
        val state = remember { demoPairState() }
        PairDetailScreen(
            padding = padding,
            null,
            onBack = { navController.popBackStack() },
            onOpenTour = { navController.navigate("tour_settings") },
            state = state,
        )
    }
}
