/*
 * Changes the password and resets the device through the security screen, each step confirmed by a
 * six-digit code. codeFor reads security notifications through the repository and takes the code
 * from the first message that mentions the action. After the change, the test logs in directly
 * with the new password, then uses the second request button for the device reset and waits until
 * both cards show the done text.
 */
package com.telbevio.companion.ui.security

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.telbevio.companion.MainLooperTestDispatcher
import com.telbevio.companion.StandIn
import com.telbevio.companion.data.ApiResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecurityScreenTest {
    @get:Rule val rule = createComposeRule(MainLooperTestDispatcher())

    private fun await(text: String) = rule.waitUntil(15_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun clickFirst(text: String) = rule.onAllNodesWithText(text).onFirst().performScrollTo().performClick()

    /** The code the server sent to «Сообщения» for this action. */
    private fun codeFor(what: String): String = runBlocking {
        val feed = (StandIn.app.botRepository.notifications(type = "security") as ApiResult.Success).data
        // The message must contain "Код для <action>: " followed by six digits. first throws if no
        // message mentions the action, and !! fails if the pattern does not match.
        Regex("Код для $what: (\\d{6})").find(feed.first { it.body.contains(what) }.body)!!.groupValues[1]
    }

    /** J37: the password is changed by a code from the messages, then the device is reset by code. */
    @Test
    fun passwordChangeAndDeviceResetByCode() {
        val (login, _) = StandIn.newUser("secure")
        rule.setContent { SecurityScreen(PaddingValues(), onBack = {}) }

        clickFirst("ЗАПРОСИТЬ КОД")
        await("Код отправлен в «Сообщения».")
        // Field 0 takes the new password and field 1 the code. This order is fixed while only the
        // password card is open.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("new-pass-1")
        rule.onAllNodes(hasSetTextAction())[1].performTextInput(codeFor("смены пароля"))
        clickFirst("ПОДТВЕРДИТЬ")
        await("Готово ✓")
        // Logging in with the new password must succeed, so the change reached the server and not
        // just the screen.
        assertTrue(runBlocking { StandIn.app.authRepository.login(login, "new-pass-1") } is ApiResult.Success)

        // The password card is back at its request stage: the second request button is the HWID card's.
        rule.onAllNodesWithText("ЗАПРОСИТЬ КОД")[1].performScrollTo().performClick()
        await("Код отправлен в «Сообщения».")
        // At this point index 0 is taken to be the reset card's code field, since the password
        // card is back at its request stage.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput(codeFor("сброса устройства"))
        clickFirst("ПОДТВЕРДИТЬ")
        // The wait needs two done texts, one per card, so the password card's done text stays
        // after it returns to its request stage.
        rule.waitUntil(15_000) { rule.onAllNodesWithText("Готово ✓").fetchSemanticsNodes().size == 2 }
    }
}
