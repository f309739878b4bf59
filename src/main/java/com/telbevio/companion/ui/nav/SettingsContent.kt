package com.telbevio.companion.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telbevio.companion.ui.settings.SettingsScreen
import com.telbevio.companion.ui.state.SelectedSessionStore

// ══════════════════════════════════════════════════════════════
//  SettingsScreen
// ══════════════════════════════════════════════════════════════
internal fun SettingsContent(
    padding: PaddingValues,
    navController: NavHostController,
): @Composable (AnimatedContentScope.(NavBackStackEntry) -> Unit) = {
    val sessionId = it.arguments?.getString("sessionId")
    val selectedPair = SelectedSessionStore.selectedPair.value
    SettingsScreen(
        padding = padding,
        sessionId = sessionId,
        selectedPair = selectedPair,
        onBack = { navController.popBackStack() },
    )
}
