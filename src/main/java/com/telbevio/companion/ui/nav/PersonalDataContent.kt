package com.telbevio.companion.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telbevio.companion.ui.screens.PersonalDataScreen

// ══════════════════════════════════════════════════════════════
//  PersonalDataScreen
// ══════════════════════════════════════════════════════════════
internal fun PersonalDataContent(
    padding: PaddingValues,
    navController: NavHostController,
): @Composable (AnimatedContentScope.(NavBackStackEntry) -> Unit) = {
    PersonalDataScreen(padding = padding, onBack = { navController.popBackStack() })
}
