/*
 * Fills the registration form through the UI. It opens and closes the Bybit instruction, then
 * enters a login, a password and Bybit keys. It checks on the server that the keys were stored and
 * that the app is signed in as the new login. It relies on waitFor from LoginScreenTest's file in
 * the same package.
 */
package com.telbevio.companion.ui.auth

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.telbevio.companion.MainLooperTestDispatcher
import com.telbevio.companion.StandIn
import com.telbevio.companion.data.ApiResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RegisterScreenTest {

    @get:Rule val compose = createComposeRule(MainLooperTestDispatcher())

    /** J3: referral card and the Bybit-key instruction on the form; registering sends the Bybit key and signs in. */
    @Test
    fun registerWithBybitKeyAfterReadingTheInstruction() {
        val app = StandIn.pointApp()
        var registered = false
        compose.setContent { RegisterScreen(onRegisterSuccess = { registered = true }, onBackToLogin = {}) }

        compose.onNodeWithText("Ещё нет аккаунта на Bybit?").assertExists()
        // Scrolls first because the button can sit below the visible part of the form.
        compose.onNodeWithText("ИНСТРУКЦИЯ", substring = true).performScrollTo().performClick()
        compose.onNodeWithText("Шаг 1. Откройте Bybit").assertExists()
        compose.onNodeWithText("ЗАКРЫТЬ").performClick()
        compose.onNodeWithText("Шаг 1. Откройте Bybit").assertDoesNotExist()

        val login = "reg${System.currentTimeMillis()}"
        val fields = compose.onAllNodes(hasSetTextAction())
        // Fills the four editable nodes in tree order: login, password, Bybit key, Bybit secret.
        listOf(login, "pass-$login", "BYBITKEY01", "BYBITSECRET01").forEachIndexed { i, v -> fields[i].performTextReplacement(v) }
        compose.onNodeWithText("ЗАРЕГИСТРИРОВАТЬСЯ").performScrollTo().performClick()
        // The callback runs only after the server accepts the registration.
        compose.waitFor { registered }

        val ex = runBlocking { app.botRepository.exchanges() }
        // bybit may be null, and then == true fails the assertion.
        assertTrue((ex as ApiResult.Success).data.bybit?.keys_set == true)
        assertEquals(login, runBlocking { app.authRepository.me() as ApiResult.Success }.data.login)
    }
}
