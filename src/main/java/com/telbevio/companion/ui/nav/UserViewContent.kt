package com.telbevio.companion.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telbevio.companion.ui.admin.UserViewScreen

// ══════════════════════════════════════════════════════════════
//  UserViewScreen
// ══════════════════════════════════════════════════════════════
internal fun UserViewContent(navController: NavHostController):
        @Composable (AnimatedContentScope.(NavBackStackEntry) -> Unit) = {
    val login = it.arguments?.getString("login") ?: ""
    UserViewScreen(
        login = login,
        onBack = { navController.popBackStack() },
    )
}
