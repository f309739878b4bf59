package com.telbevio.companion.ui.futures

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.telbevio.companion.MainLooperTestDispatcher
import com.telbevio.companion.StandIn
import com.telbevio.companion.data.ApiResult
import com.telbevio.companion.data.ServerAddress
import com.telbevio.companion.data.api.FuturesCard
import com.telbevio.companion.data.api.FuturesCreateRequest
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FuturesJobsTest {
    @get:Rule val rule = createComposeRule(MainLooperTestDispatcher())

    /**
     * Read from the app on each use rather than captured when the test class is built.
     */
    private val repo get() = StandIn.app.botRepository

    private fun newCard(): FuturesCard {
        StandIn.newUser("fut")
        // The card is a demo BTCUSDT card with amount "100", a random UUID and the strategy label
        // the title later shows.
        val request = FuturesCreateRequest("BTCUSDT", "demo", "100", UUID.randomUUID().toString(), "Канал 15м")
        return runBlocking { (repo.futuresCreate(request) as ApiResult.Success).data }
    }

    /**
     * Reads the status from the server, not from the screen, so a command is checked where it
     * takes effect.
     */
    private fun status(id: String) = runBlocking { (repo.futuresDetail(id) as ApiResult.Success).data.card.status }

    /**
     * Searches the unmerged tree so tags and texts inside merged nodes are found. It waits up to
     * 60 s for server-driven content.
     */
    private fun await(matcher: SemanticsMatcher) = rule.waitUntil(60_000) {
        rule.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun awaitTag(tag: String) = await(hasTestTag(tag))

    private fun awaitText(text: String) = await(hasText(text, substring = true))

    /**
     * Returns only once the summary panel has appeared for the new card.
     */
    private fun openCard(): FuturesCard = newCard().also { card ->
        rule.setContent { FuturesDetailScreen(futureId = card.id, onBack = {}) }
        awaitTag("futures_summary")
    }

    @Test
    fun cardScreenShowsPanelsOtherTimeframesAndTakesCommands() {
        val card = openCard()
        rule.onNodeWithText("BTCUSDT · Канал 15м · x3").assertExists()
        rule.onNodeWithTag("futures_account").assertExists()
        rule.onNodeWithTag("chart_interval").performScrollTo().performClick()
        // Choosing the 60-minute timeframe changes the chart's content description, which the
        // await below matches.
        rule.onNodeWithTag("chart_tf_60").performClick()
        await(hasContentDescription("Свечной график 1ч", substring = true))

        // After pause the button turns into resume, and the server status must read "paused".
        rule.onNodeWithTag("futures_pause").performScrollTo().performClick()
        awaitTag("futures_resume")
        assertEquals("paused", status(card.id))
        rule.onNodeWithTag("futures_close").performScrollTo().performClick()
        // Closing takes a second tap on the confirm button.
        rule.onNodeWithTag("futures_close_confirm").performClick()
        rule.waitUntil(30_000) { status(card.id) == "closed" }
    }

    @Test
    fun chartShowsTheIndicatorsTheCandlesBring() {
        openCard()
        rule.onNodeWithTag("chart_lines").performScrollTo().performClick()
        rule.onNodeWithTag("indicator_RSI").performClick()
        // With substring matching, "RSI  " accepts any RSI line. The next assertion rules out the
        // line that shows a dash instead of a value.
        awaitText("RSI  ")
        rule.onNodeWithText("RSI  —").assertDoesNotExist()
    }

    @Test
    fun demoConnectionSavesKeysAndRechecks() {
        openCard()
        rule.onNodeWithTag("futures_demo_keys").performScrollTo().performClick()
        awaitText("Demo-подключение ещё не сохранено")
        rule.onNodeWithTag("demo_api_key").performTextInput("demokey123")
        rule.onNodeWithTag("demo_api_secret").performTextInput("demosecret123")
        rule.onNodeWithTag("demo_save").performScrollTo().performClick()
        awaitText("Demo-ключи сохранены отдельно")
        rule.onNodeWithTag("demo_recheck").performScrollTo().performClick()
        awaitText("Последняя проверка")
        // The check goes to the server, so the saved keys must have passed the recheck there.
        assertTrue(runBlocking { (repo.futuresDemoConnection() as ApiResult.Success).data.connected })
    }

    @Test
    fun ownerDeviceKeepsTheSwitchWhenTheServerFails() {
        StandIn.pointApp()
        // Marks this device as the owner before the switch is composed.
        runBlocking { ServerAddress.rememberOwner(StandIn.app, true) }
        try {
            var switched = false
            // A loader that always fails with code 0, so the switch never gets a server answer.
            val load = suspend { ApiResult.Error("Нет связи", 0) }
            rule.setContent { FuturesAccessSwitch(load = load, onSwitch = { switched = true }) }
            awaitText("Нет связи")
            rule.onNodeWithTag("futures_switch").performClick()
            // The click must still reach onSwitch despite the error shown.
            rule.waitUntil(5_000) { switched }
        } finally {
            // Clears the flag even when the test fails, so it does not stay set for later code.
            runBlocking { ServerAddress.rememberOwner(StandIn.app, false) }
        }
    }
}
