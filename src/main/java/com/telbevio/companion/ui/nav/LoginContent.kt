package com.telbevio.companion.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telbevio.companion.ui.auth.LoginScreen

// ══════════════════════════════════════════════════════════════
//  LoginScreen
// ══════════════════════════════════════════════════════════════
internal fun LoginContent(navController: NavHostController): @Composable (AnimatedContentScope.(NavBackStackEntry) -> Unit) = {
    LoginScreen(
        onLoginSuccess = { goHome(navController) },
        onGoRegister = { navController.navigate(Screen.Register.route) },
    )
}
