/*
 * Renders the billing screen for a navigation entry, choosing admin mode from the entry's string
 * argument and popping the back stack on back.
 */
package com.telbevio.companion.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telbevio.companion.ui.money.MoneyScreen

/** Money / billing — admin mode when the `admin` argument is "true". */
internal class MoneyDestination(
    private val padding: PaddingValues,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Only the exact string "true" turns on admin mode, so a missing bundle, a missing
        // argument or any other value such as "TRUE" gives false.
        val isAdmin = backStackEntry.arguments?.getString("admin") == "true"
        MoneyScreen(
            padding = padding,
            isAdmin = isAdmin,
            onBack = { navController.popBackStack() },
        )
    }
}
