/*
 * Signs out locally by clearing the stored session, resetting session health, then navigating to
 * login.
 */
package com.telbevio.companion.ui.nav

import androidx.navigation.NavHostController
import com.telbevio.companion.data.SessionHealth
import com.telbevio.companion.data.session.SessionStore

/** Локальный выход: чистим сессию, возвращаемся на вход. */
internal class ClearSessionAndLogin(
    private val sessionStore: SessionStore,
    private val navController: NavHostController
) {
    suspend operator fun invoke() {
        // Failures here are ignored so the reset and navigation still happen.
        runCatching { sessionStore.clear() }
        SessionHealth.reset()
        goLogin(navController)
    }
}
