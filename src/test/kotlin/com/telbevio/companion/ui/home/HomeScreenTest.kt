package com.telbevio.companion.ui.home

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.telbevio.companion.MainLooperTestDispatcher
import com.telbevio.companion.StandIn
import com.telbevio.companion.data.ApiResult
import com.telbevio.companion.data.BotRepository
import com.telbevio.companion.data.api.SessionCardDto
import com.telbevio.companion.ui.screens.HomeScreen
import com.telbevio.companion.ui.screens.MessagesScreen
import com.telbevio.companion.ui.state.UnreadStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Pair cards, bell and close-after-cycle on Home, and the messages feed (J9-J11, J15). */
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {

    val compose = createComposeRule(MainLooperTestDispatcher())
    @get:Rule val host = withHostActivity(compose)

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun sessions(repo: BotRepository): List<SessionCardDto> =
        runBlocking { (repo.sessions() as ApiResult.Success).data }

    /** A new user with one BTC/USDT pair on MEXC, once the stand-in has opened it. */
    private fun userWithPair(): BotRepository {
        StandIn.newUser()
        val repo = StandIn.pointApp().botRepository
        runBlocking { repo.createPair("BTC/USDT", "mexc") }
        repeat(10) { if (sessions(repo).isNotEmpty()) return repo }
        error("pair never opened")
    }

    private fun home(opened: MutableList<String> = mutableListOf()) =
        compose.setContent { HomeScreen(PaddingValues(), onOpenPair = { opened += it }, onOpenFuture = {}) }

    /** J9: the cards pager shows the user's pairs from sessions(); a tap on the card opens the pair. */
    @Test
    fun homeShowsPairCardsAndOpensPair() {
        val repo = userWithPair()
        val opened = mutableListOf<String>()
        home(opened)
        compose.waitUntil(10_000) { shows("ВЫБРАНА: BTC/USDT   ·   ПАР: 1") }
        compose.onNodeWithText("BTC/USDT").performClick()
        assertEquals(listOf(sessions(repo).single().session_id), opened)
    }

    /** J10: the bell switches every tunable event of the pair off on the server. */
    @Test
    fun bellTurnsPairNotificationsOff() {
        val repo = userWithPair()
        home()
        compose.waitUntil(10_000) { shows("🔔") }
        compose.onNodeWithText("🔔").performClick()
        compose.waitUntil(10_000) { shows("🔕") }
        val own = runBlocking { (repo.notifyPrefs() as ApiResult.Success).data.pairs["BTC/USDT"] }
        assertTrue(own!!.isNotEmpty() && own.values.none { it })
    }

    /** J11: tapping the status dot asks first; confirming arms close-after-cycle on the server. */
    @Test
    fun statusDotAsksThenArmsRestartAfterCycle() {
        val repo = userWithPair()
        home()
        compose.waitUntil(10_000) { shows("BTC/USDT") }
        compose.onNodeWithContentDescription("Закрыть после цикла").performClick()
        compose.onNodeWithText("Закрыть BTC/USDT после цикла?").assertExists()
        compose.onNodeWithText("Закрыть после цикла").performClick()
        compose.waitUntil(10_000) { shows("ПОСЛЕ ЦИКЛА: пара закроется") }
        assertTrue(sessions(repo).single().restart_armed)
    }

    /** J15: the feed shows the day header, filters by pair and marks that pair read; the badge counts the rest. */
    @Test
    fun messagesFilterByPairAndMarkRead() {
        StandIn.newUser()
        val repo = StandIn.pointApp().botRepository
        runBlocking { repo.createPair("BTC/USDT", "mexc") }
        repeat(10) { runBlocking { repo.sessions() } }
        compose.setContent { MessagesScreen(PaddingValues()) }
        compose.waitUntil(10_000) { shows("Пара добавлена") }
        compose.onNodeWithText("СЕГОДНЯ").assertExists()
        compose.onNodeWithText("ВСЕ").assertExists()
        compose.onAllNodesWithText("BTC/USDT")[0].performClick()
        compose.onNodeWithText("ПРОЧИТАТЬ ВСЕ").performClick()
        compose.waitUntil(10_000) { !shows("ПРОЧИТАТЬ ВСЕ") }
        val items = runBlocking { (repo.notifications(limit = 200) as ApiResult.Success).data }
        assertTrue(items.filter { it.pair == "BTC/USDT" }.all { it.read })
        assertEquals(items.count { !it.read }, UnreadStore.count.value)
    }
}
