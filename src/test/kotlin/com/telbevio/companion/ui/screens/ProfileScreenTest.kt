/*
 * Tests the renewal flow on the profile screen. It shows the new user's login and active status,
 * creates an invoice that opens as a browser intent under the server's pay/ path, and then waits
 * for the paid state. adminAddsDays simulates payment by logging in as admin over raw HTTP and
 * granting days. Advancing the compose clock by 15 s lets the screen's polling run and see the
 * change.
 */
package com.telbevio.companion.ui.screens

import android.content.Intent
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.telbevio.companion.MainLooperTestDispatcher
import com.telbevio.companion.StandIn
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProfileScreenTest {
    @get:Rule val rule = createComposeRule(MainLooperTestDispatcher())

    private fun await(text: String) = rule.waitUntil(15_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** The stand-in takes no payment: the admin's free days stand in for a paid invoice. */
    private fun adminAddsDays(login: String, days: Int) {
        // Posts a JSON body to api/mobile/<path> and returns the reply body as text. An HTTP error
        // status makes inputStream throw, which fails the test.
        fun post(path: String, body: String, token: String? = null): String {
            val c = URL("${StandIn.url}api/mobile/$path").openConnection() as HttpURLConnection
            c.requestMethod = "POST"
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
            c.outputStream.use { it.write(body.toByteArray()) }
            return c.inputStream.bufferedReader().readText()
        }
        val login0 = post("login", """{"login":"${StandIn.ADMIN}","password":"${StandIn.ADMIN_PASSWORD}"}""")
        // The token is cut out of the login reply with a regex that matches only word characters.
        // !! fails if the reply has no token field.
        val token = Regex("\"token\":\"(\\w+)\"").find(login0)!!.groupValues[1]
        // The granted days are what the screen's polling has to detect as the payment.
        post("admin/billing/days", """{"login":"$login","days":$days}""", token)
    }

    /** J34: login and subscription shown; the renewal invoice opens in the browser and is polled until paid. */
    @Test
    fun renewalInvoiceIsOpenedAndPolledUntilPaid() {
        val (login, _) = StandIn.newUser("profile")
        // The seven lambdas are no-op callbacks, so no navigation happens during the test.
        rule.setContent { ProfileScreen(PaddingValues(), {}, {}, {}, {}, {}, {}, {}) }
        await(login)
        await("АКТИВНА")

        rule.onNodeWithText("ПРОДЛИТЬ ПОДПИСКУ").performScrollTo().performClick()
        await("Счёт на 15 USD создан")
        val opened = shadowOf(StandIn.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // Only the prefix is checked, because the rest of the address is made by the server for
        // each invoice.
        assertTrue(opened.dataString!!.startsWith("${StandIn.url}pay/"))

        adminAddsDays(login, 30)
        // Moves the compose clock forward so that delayed polling fires without waiting in real
        // time.
        rule.mainClock.advanceTimeBy(15_000)
        await("Оплата получена")
    }
}
