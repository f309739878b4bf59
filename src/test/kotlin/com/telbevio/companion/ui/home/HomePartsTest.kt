package com.telbevio.companion.ui.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.telbevio.companion.MainLooperTestDispatcher
import com.telbevio.companion.StandIn
import com.telbevio.companion.data.ApiResult
import com.telbevio.companion.ui.migration.BybitMove
import com.telbevio.companion.ui.migration.BybitMoveDialog
import com.telbevio.companion.ui.pairs.AddPairPanel
import com.telbevio.companion.ui.screens.PortfolioSection
import com.telbevio.companion.ui.settings.SettingsPreset
import com.telbevio.companion.ui.state.ExchangesCache
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** Portfolio, add a pair and the Bybit move prompt (J12-J14). */
@RunWith(RobolectricTestRunner::class)
class HomePartsTest {

    val compose = createComposeRule(MainLooperTestDispatcher())
    @get:Rule val host = withHostActivity(compose)

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** J13: without a Bybit key the list is not offered; on MEXC an open pair takes no tap, a tapped pair is created and its preset left pending. */
    @Test
    @Config(qualifiers = "w360dp-h800dp")
    fun addPairCreatesItAndLeavesThePresetPending() {
        StandIn.newUser()
        val app = StandIn.pointApp()
        runBlocking { ExchangesCache.refresh(app.botRepository) }
        var done: String? = null
        compose.setContent {
            AddPairPanel(alreadyOpen = listOf("BTC/USDT"), onDone = { done = it }, onDismiss = {},
                presets = listOf(SettingsPreset("p1", "Спокойный", emptyMap())), modifier = Modifier.fillMaxSize())
        }
        compose.waitUntil(10_000) { shows("Сначала добавь ключ Bybit: Профиль → Личные данные → API-ключи. Без ключа бот не сможет торговать на Bybit.") }
        compose.onNodeWithText("MEXC").performClick()
        compose.waitUntil(10_000) { shows("ETH/USDT") }
        compose.onNodeWithText("BTC/USDT").performClick() // already open: the row takes no tap
        compose.onNodeWithText("ETH/USDT").performClick()
        // The reply comes back on the main looper, which only semantics queries run by themselves.
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); done != null }
        assertEquals("Пара добавлена", done)
        val pending = app.getSharedPreferences("settings_presets", 0).getString("pending_v1", "")!!
        assertTrue(pending, pending.contains("ETH/USDT") && pending.contains("p1"))
        val tabs = runBlocking { (app.botRepository.tabRequests() as ApiResult.Success).data }
        assertEquals("ETH/USDT", tabs.single().pair)
    }

    /** J14: a user without a Bybit key gets the whole manual; its last page leads to the keys. */
    @Test
    @Config(qualifiers = "w360dp-h800dp")
    fun bybitMoveWalksThePagesToTheKeys() {
        StandIn.newUser()
        runBlocking { ExchangesCache.refresh(StandIn.pointApp().botRepository) }
        assertTrue(BybitMove.needed(ExchangesCache.data.value))
        BybitMove.downloaded = false
        var went = false
        compose.setContent { BybitMoveDialog(onDismiss = {}, onGo = { went = true }) }
        compose.onNodeWithText("ДАЛЕЕ").performClick()
        compose.waitUntil(5_000) { shows("Приложение Bybit") }
        compose.onNodeWithText("ДАЛЕЕ").performClick()
        compose.waitUntil(5_000) { shows("К КЛЮЧАМ") }
        compose.onNodeWithText("К КЛЮЧАМ").performClick()
        assertTrue(went)
    }

    /** J12: the portfolio loads; resetting the stats restarts the yield count (under a day again). */
    @Test
    fun portfolioResetStatsRestartsTheCount() {
        StandIn.newUser()
        val repo = StandIn.pointApp().botRepository
        runBlocking { repo.createPair("BTC/USDT", "mexc") }
        repeat(10) { runBlocking { repo.sessions() } }
        compose.setContent { Column(Modifier.verticalScroll(rememberScrollState())) { PortfolioSection() } }
        compose.waitUntil(10_000) { shows("ВСЕГО") }
        compose.onNodeWithText("30Д").performClick()
        compose.waitUntil(10_000) { shows("ВСЕГО") }
        assertTrue(!shows("Доходность станет точнее после первых суток работы"))
        compose.onNodeWithText("СБРОСИТЬ СТАТИСТИКУ").performScrollTo().performClick()
        compose.onNodeWithText("Сбросить").performClick()
        compose.waitUntil(10_000) { shows("Доходность станет точнее после первых суток работы") }
    }
}
