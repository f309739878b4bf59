/*
 * Composable accessors that return the repositories and session store held by TelbeVioApp instead
 * of constructing new ones.
 */
package com.telbevio.companion.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.telbevio.companion.TelbeVioApp
import com.telbevio.companion.data.AuthRepository
import com.telbevio.companion.data.BotRepository
import com.telbevio.companion.data.session.SessionStore

/** Экземпляры приложения (TelbeVioApp), а не новые. */
@Composable
private fun rememberApp(): TelbeVioApp = LocalContext.current.applicationContext as TelbeVioApp

@Composable
fun rememberBotRepository(): BotRepository {
    // rememberApp casts the application context with as, so any other Application class throws
    // ClassCastException.
    val app = rememberApp()
    // Because the lookup is keyed on app, it runs once per call site and reruns only if the
    // application object differs.
    return remember(app) { app.botRepository }
}

@Composable
fun rememberAuthRepository(): AuthRepository {
    val app = rememberApp()
    return remember(app) { app.authRepository }
}

@Composable
fun rememberSessionStore(): SessionStore {
    val app = rememberApp()
    return remember(app) { app.sessionStore }
}
