/*
 * Renders the help screen as a navigation destination, and its only callback pops the back stack
 * to return to whichever entry opened it.
 */
package com.telbevio.companion.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telbevio.companion.ui.help.HelpScreen

/** Help & Support. */
internal class HelpDestination(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        HelpScreen(onBack = { navController.popBackStack() })
    }
}
