/*
 * Renders the tour demo deck screen as a navigation destination, passing the content padding
 * through and wiring its callback to navigate to the "tour_pair" route.
 */
package com.telbevio.companion.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telbevio.companion.ui.tour.TourDemoDeckScreen

internal class TourDemoDestination(
    private val padding: PaddingValues,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        TourDemoDeckScreen(padding, {
            // This is a plain string route, not one of the Screen constants.
            navController.navigate("tour_pair")
        })
    }
}
