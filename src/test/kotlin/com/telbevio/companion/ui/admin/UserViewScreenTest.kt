package com.telbevio.companion.ui.admin

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.telbevio.companion.MainLooperTestDispatcher
import com.telbevio.companion.StandIn
import com.telbevio.companion.data.ApiResult
import com.telbevio.companion.ui.support.HostActivity
import com.telbevio.companion.ui.support.SupportScreen
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserViewScreenTest {
    private val rule = createComposeRule(MainLooperTestDispatcher())
    /**
     * HostActivity is the outer rule, so it starts before the compose rule and ends after it.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(HostActivity).around(rule)

    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /** Scrolls the list to a node once it is there (it comes with the server's answer). */
    private fun scrollTo(m: SemanticsMatcher) = rule.waitUntil(10_000) {
        // performScrollToNode throws while no node matches, or while there is not exactly one
        // scrollable node. runCatching turns that into false, so waitUntil retries.
        runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(m) }.isSuccess
    }

    /** J42: the admin's overview, then one client's pairs, portfolio, chart and settings. */
    @Test
    fun adminSeesOverviewAndOneUsersPair() {
        // The pair below is created as this client, because newUser leaves the app logged in as
        // them.
        val (client, _) = StandIn.newUser("viewed")
        val repo = StandIn.app.botRepository
        runBlocking { repo.createPair("BTC/USDT", "mexc") }
        // The stand-in opens the pair on the bot's next tick.
        repeat(20) { if (runBlocking { (repo.sessions() as ApiResult.Success).data.isEmpty() }) Thread.sleep(200) }
        // Switches to admin only after the client's pair exists.
        runBlocking { StandIn.app.authRepository.login(StandIn.ADMIN, StandIn.ADMIN_PASSWORD) }
        rule.setContent {
            // As the NavHost does: the client list's "ПАРЫ" opens user_view/{login}.
            var login by remember { mutableStateOf<String?>(null) }
            val opened = login
            // SupportScreen's second callback hands over the chosen login. onBack clears it,
            // returning to the list.
            if (opened == null) SupportScreen({}, { login = it }) else UserViewScreen(opened) { login = null }
        }

        waitFor(client)
        scrollTo(hasText("Всего USDT"))
        // Several rows can show "ПАРЫ". Requiring the client's text as the parent picks this
        // client's row.
        scrollTo(hasText("ПАРЫ") and hasParent(hasText(client)))
        rule.onNode(hasText("ПАРЫ") and hasParent(hasText(client))).performClick()

        waitFor("BTC/USDT")
        rule.onNodeWithText("Баланс всего").assertExists()
        rule.onNodeWithText("BTC/USDT").performClick()
        // The title after opening joins the pair and the client's login.
        rule.onNodeWithText("BTC/USDT · $client").assertExists()
        rule.onNodeWithText("ГРАФИК").assertExists()
        scrollTo(hasText("100 USDT"))
        rule.onNodeWithText("Капитал вкладки").assertExists()
    }
}
