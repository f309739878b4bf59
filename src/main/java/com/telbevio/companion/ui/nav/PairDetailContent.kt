package com.telbevio.companion.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telbevio.companion.ui.screens.PairDetailScreen

// ══════════════════════════════════════════════════════════════
//  PairDetailScreen
// ══════════════════════════════════════════════════════════════
internal fun PairDetailContent(
    padding: PaddingValues,
    navController: NavHostController,
): @Composable (AnimatedContentScope.(NavBackStackEntry) -> Unit) = {
    val sessionId = it.arguments?.getString("sessionId")
    PairDetailScreen(
        padding = padding,
        sessionId = sessionId,
        onBack = { navController.popBackStack() },
        onPairSettings = {
            sessionId?.let { sid -> navController.navigate(Screen.PairSettings.build(sid)) }
        },
    )
}
