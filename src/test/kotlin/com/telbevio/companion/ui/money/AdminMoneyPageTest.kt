/*
 * Runs MoneyScreen as an admin against StandIn and follows one person's account from a gift
 * approval through a deposit credit, balance and free-period edits to a trading stop. The setup
 * registers the person, makes their referral claim and then switches the session to the admin. It
 * also sends a deposit tagged with the person's login. At the end it logs back in as that person
 * and reads billing, so the result is confirmed on the server and not only on screen.
 */
package com.telbevio.companion.ui.money

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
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
class AdminMoneyPageTest {
    @get:Rule val rule = createComposeRule(MainLooperTestDispatcher())

    /**
     * Matches by substring, so messages that carry more text after the given fragment still
     * satisfy the wait.
     */
    private fun await(text: String) = rule.waitUntil(40_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun adminAssignsApprovesAndEditsAPersonsAccount() {
        val (login, password) = StandIn.newUser("payer")
        val app = StandIn.app
        runBlocking {
            app.botRepository.referralClaim()
            // This login replaces the person's session, so the screen below runs as the admin.
            app.authRepository.login(StandIn.ADMIN, StandIn.ADMIN_PASSWORD)
        }
        // The 40.0 deposited here plus the 5 entered below gives the 45.0 balance asserted at the
        // end.
        StandIn.server.incomingDeposit("chain-$login", 40.0, "p***@mail")

        rule.setContent { MoneyScreen(PaddingValues(), isAdmin = true, onBack = {}) }
        await("ДЕНЬГИ — ВСЕ ЛЮДИ")
        click("ДЕНЬГИ — ВСЕ ЛЮДИ")
        await("МОЁ ЗАРАБОТАННОЕ")

        // Pending gifts follow the sign-up order, so the newest person's is the last one.
        await("ПОДАРИТЬ 6 МЕС.")
        rule.onAllNodesWithText("ПОДАРИТЬ 6 МЕС.").onLast().performScrollTo().performClick()
        await("$login: одобрено")

        click(login.uppercase())
        rule.onNodeWithText("Зачислить").performClick()
        await("USDT пользователю $login")

        click(login)
        // Text fields are picked by position; the first takes the stop reason, which billing later
        // returns as «проверка.» with a trailing period.
        rule.onAllNodes(hasSetTextAction())[0].performScrollTo().performTextInput("проверка")
        click("+30")
        await("Бесплатно до ")
        rule.onAllNodes(hasSetTextAction())[1].performScrollTo().performTextInput("5")
        click("ПРИМЕНИТЬ")
        await("Баланс $login: ")
        click("ОСТАНОВИТЬ ТОРГОВЛЮ")
        await("$login: торговля приостановлена")

        runBlocking { app.authRepository.login(login, password) }
        val s = runBlocking { (app.botRepository.billing() as ApiResult.Success).data }
        assertEquals(45.0, s.balance, 0.001)
        assertTrue(s.suspended)
        assertEquals("проверка.", s.suspend_reason)
    }
}
