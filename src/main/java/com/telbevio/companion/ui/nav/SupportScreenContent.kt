package com.telbevio.companion.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telbevio.companion.ui.support.SupportScreen

// ══════════════════════════════════════════════════════════════
//  SupportScreen
// ══════════════════════════════════════════════════════════════
internal fun SupportScreenContent(navController: NavHostController):
        @Composable (AnimatedContentScope.(NavBackStackEntry) -> Unit) = {
    SupportScreen(
        onBack = { navController.popBackStack() },
        onUserSelected = { userId ->
            navController.navigate("user_view/$userId")
        },
    )
}
