package com.telbevio.companion.ui.pair

import android.os.Looper
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.telbevio.companion.MainLooperTestDispatcher
import com.telbevio.companion.StandIn
import com.telbevio.companion.data.ApiResult
import com.telbevio.companion.data.BotRepository
import com.telbevio.companion.data.api.CapitalInfoDto
import com.telbevio.companion.ui.screens.PairDetailScreen
import com.telbevio.companion.ui.screens.submitCapital
import com.telbevio.companion.ui.state.ActionOverlay
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Pair detail on the stand-in: the screen, its commands, removal, transfer and capital (J16, J18-J21). */
@RunWith(RobolectricTestRunner::class)
class PairDetailScreenTest {

    private val compose = createComposeRule(MainLooperTestDispatcher())
    @get:Rule val rules = withHostActivity(compose)

    private lateinit var repo: BotRepository
    private fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    private fun await(text: String) = compose.waitUntil(60_000) { shows(text) }

    /** The view model polls on the main looper, whose clock Robolectric moves only when told. */
    private fun awaitPolled(condition: () -> Boolean) = compose.waitUntil(60_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        condition()
    }
    private fun card(sid: String) = runBlocking { (repo.sessions() as ApiResult.Success).data.firstOrNull { it.session_id == sid } }

    /** A fresh user with one BTC/USDT pair on MEXC (the stand-in gives it a day of trades). */
    private fun newPair(): String {
        StandIn.newUser("pair")
        repo = StandIn.pointApp().botRepository
        runBlocking { repo.createPair("BTC/USDT", "mexc") }
        return StandIn.sessionId(repo, "BTC/USDT", 10)
    }

    private fun open(sid: String, onBack: () -> Unit = {}) =
        compose.setContent { PairDetailScreen(PaddingValues(), sid, onBack = onBack, onPairSettings = {}) }

    /** J16: header, chart and the deals tab with the pair's trades; the summary tab shows the running pair's STOP. */
    @Test
    fun showsHeaderChartDealsAndSummary() {
        val sid = newPair()
        open(sid)
        await("BTC/USDT")
        // Every trade row, whatever its kind (which comes first depends on the hour), tells what was bought or sold.
        compose.waitUntil(60_000) { shows("Куплено", substring = true) || shows("Продано", substring = true) }
        compose.onNodeWithTag("price-chart").assertExists()
        compose.onNodeWithText("Сводка").performClick()
        await("СТОП")
        assertTrue(!shows("СТАРТ") && !shows("УДАЛИТЬ"))
    }

    /** J18: STOP asks first, is sent, and the result is polled until the card shows the pair stopped. */
    @Test
    fun stopIsConfirmedSentAndPolled() {
        val sid = newPair()
        open(sid)
        await("Сводка")
        compose.onNodeWithText("Сводка").performClick()
        await("СТОП")
        compose.onNodeWithText("СТОП").performScrollTo().performClick()
        await("Остановить BTC/USDT?")
        compose.onAllNodesWithText("СТОП").onLast().performClick()
        awaitPolled { shows("Бот остановлен") }
        assertEquals(false, card(sid)?.started)
    }

    /** J19: a stopped pair is removed after the confirmation once its tab request is done. */
    @Test
    fun removeWaitsForTheTabRequest() {
        val sid = newPair()
        runBlocking { repo.sendCommand("STOP", sid) }
        repeat(4) { card(sid) }
        var back = false
        open(sid) { back = true }
        await("УДАЛИТЬ")
        compose.onNodeWithText("УДАЛИТЬ").performClick()
        await("Удалить")
        compose.onNodeWithText("Удалить").performClick()
        awaitPolled { back }
        assertEquals(null, card(sid))
    }

    /** J20: the pair moves from the server to the bound PC through the transfer stages. */
    @Test
    fun transferMovesThePairToThePc() {
        val sid = newPair()
        open(sid)
        await("Сводка")
        compose.onNodeWithText("Сводка").performClick()
        await("→ НА ПК")
        compose.onNodeWithText("→ НА ПК").performClick()
        compose.onNodeWithText("ПЕРЕНЕСТИ").performClick()
        awaitPolled { shows("BTC/USDT теперь торгует на компьютере") }
        assertEquals("pc", card(sid)?.device)
    }

    /** J21: capital goes out as a command whose result is polled; the new total is reported and the input cleared. */
    @Test
    fun addCapitalPollsTheCommandResult() {
        val sid = newPair()
        val info = mutableStateOf<CapitalInfoDto?>(runBlocking { (repo.capitalInfo(sid) as ApiResult.Success).data })
        val result = mutableStateOf<Pair<Boolean, String>?>(null)
        val text = mutableStateOf("50")
        var done = false
        runBlocking { submitCapital(repo, sid, 50.0, { done = true }, info.value!!, result, info, text) }
        assertEquals(true to "✓ Капитал увеличен до 150.00 USDT", result.value)
        assertTrue(done && text.value.isEmpty())
        assertEquals(150.0, info.value!!.tab_capital, 0.001)
        // Leaving the screen while the command is polled takes the progress overlay away with it.
        runBlocking { withTimeoutOrNull(1_000) { submitCapital(repo, sid, 50.0, {}, info.value!!, result, info, text) } }
        assertNull(ActionOverlay.text)
    }
}
