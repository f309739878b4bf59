/*
 * Renders the profile screen with the shared padding and turns each of its actions into a step on
 * the held navigation controller; the scope and entry parameters are not read.
 */
package com.telbevio.companion.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telbevio.companion.ui.screens.ProfileScreen
import com.telbevio.companion.ui.tour.Tour

internal class ProfileDestination(
    private val padding: PaddingValues,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Login goes through goLogin, four actions push fixed Screen routes, money builds its
        // route from the callback's admin value, and the tour action calls Tour.start with 0
        // without navigating.
        ProfileScreen(
            padding = padding,
            onGoLogin = { goLogin(navController) },
            onOpenSecurity = { navController.navigate(Screen.Security.route) },
            onOpenData = { navController.navigate(Screen.PersonalData.route) },
            onOpenHelp = { navController.navigate(Screen.Help.route) },
            onOpenSupport = { navController.navigate(Screen.Support.route) },
            onOpenMoney = { admin -> navController.navigate(Screen.Money.build(admin)) },
            onReopenTour = { Tour.start(0) },
        )
    }
}
