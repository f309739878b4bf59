/*
 * Binds the register route to RegisterScreen. A successful registration goes home through goHome
 * with this destination's controller, and going back to login pops this entry; the scope and entry
 * arguments are not used.
 */
package com.telbevio.companion.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telbevio.companion.ui.auth.RegisterScreen

internal class RegisterDestination(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Back only pops this entry, while going home goes through goHome instead.
        RegisterScreen(
            onRegisterSuccess = { goHome(navController) },
            onBackToLogin = { navController.popBackStack() },
        )
    }
}
