/*
 * Opens the settings screen with a fixed account, a fixed pair and admin mode always on, reading
 * nothing from the back-stack entry, and back pops the stack.
 */
package com.telbevio.companion.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telbevio.companion.ui.settings.SettingsScreen

/** Settings for the tour demo account and pair. */
internal class SettingsDestination(
    private val padding: PaddingValues,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Because the account, the pair symbol and the admin flag are constants, every visit shows
        // the same tour demo configuration.
        SettingsScreen(
            padding = padding,
            account = "tour-demo",
            pairSymbol = "SOL/USDT",
            onBack = { navController.popBackStack() },
            isAdmin = true,
        )
    }
}
