/*
 * Tests the login screen with saved credentials. The file also defines the polling helpers that
 * the auth screen tests share. A stale saved password must fail with the server's message, and a
 * retyped correct one must log in and replace what is saved.
 */
package com.telbevio.companion.ui.auth

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.telbevio.companion.MainLooperTestDispatcher
import com.telbevio.companion.StandIn
import com.telbevio.companion.data.SavedCredentials
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Waits while running what background work posted to the main looper (waitUntil alone does not). */
fun ComposeContentTestRule.waitFor(condition: () -> Boolean) =
    waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

/**
 * Matches substrings, so a message inside a longer text still counts.
 */
fun ComposeContentTestRule.waitForText(text: String) =
    waitFor { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

@RunWith(RobolectricTestRunner::class)
class LoginScreenTest {

    /**
     * MainLooperTestDispatcher keeps the screen's coroutines on the main thread, which the waitFor
     * helpers drain.
     */
    @get:Rule val compose = createComposeRule(MainLooperTestDispatcher())

    /** J2: saved credentials prefill the form; a wrong password shows the server's text; remember me keeps the new one. */
    @Test
    fun logInWithSavedCredentialsAndRememberMe() {
        val (login, password) = StandIn.newUser()
        val app = StandIn.pointApp()
        // The stale password makes the prefilled form fail on the first click.
        SavedCredentials.save(app, login, "stale-password")
        var loggedIn = false
        compose.setContent { LoginScreen(onLoginSuccess = { loggedIn = true }, onGoRegister = {}) }

        // The login field arrives prefilled from SavedCredentials.
        compose.onNode(hasSetTextAction() and hasText(login)).assertExists()
        compose.onNodeWithText("ВОЙТИ").performClick()
        compose.waitForText("Неверный логин или пароль")

        // The second editable node is the one that gets the correct password.
        compose.onAllNodes(hasSetTextAction())[1].performTextReplacement(password)
        compose.onNodeWithText("ВОЙТИ").performClick()
        compose.waitFor { loggedIn }
        // The saved pair now holds the new password, so remember stayed on through the retry.
        assertEquals(login to password, SavedCredentials.load(app))
    }
}
