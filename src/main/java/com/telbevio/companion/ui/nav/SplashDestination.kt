/*
 * Hosts the splash screen and routes its two outcomes to goHome or goLogin, both given this
 * destination's navController.
 */
package com.telbevio.companion.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telbevio.companion.ui.splash.SplashScreen

/** Initial entry: forwards to home or login. */
internal class SplashDestination(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Each callback only forwards the controller, and goHome and goLogin decide how the back
        // stack changes.
        SplashScreen(
            onAuthenticated = { goHome(navController) },
            onUnauthenticated = { goLogin(navController) },
        )
    }
}
