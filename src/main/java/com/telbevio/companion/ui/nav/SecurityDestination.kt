/*
 * Renders the security screen for a navigation entry, passing on the host's padding and popping
 * the back stack on back.
 */
package com.telbevio.companion.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telbevio.companion.ui.security.SecurityScreen

/** Security screen. */
internal class SecurityDestination(
    private val padding: PaddingValues,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // popBackStack returns whether an entry was removed, and that result is dropped here.
        SecurityScreen(
            padding = padding,
            onBack = { navController.popBackStack() },
        )
    }
}
