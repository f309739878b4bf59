package com.telbevio.companion.ui.modeling

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.telbevio.companion.MainLooperTestDispatcher
import com.telbevio.companion.StandIn
import com.telbevio.companion.data.BotRepository
import com.telbevio.companion.ui.screens.PairDetailScreen
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J22: the pair's modeling tab runs an edited trial over the pair's history against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ModelingPanelTest {

    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>(MainLooperTestDispatcher())

    /** Lets the main looper run the view model's network replies and delays while waiting. */
    private fun await(timeoutMs: Long, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            compose.waitForIdle()
        }
    }

    private fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    /** A fresh user's BTC/USDT pair on MEXC, with the stand-in's day of history. */
    private fun newPair(repo: BotRepository): String {
        runBlocking { repo.createPair("BTC/USDT", "mexc") }
        return StandIn.sessionId(repo, "BTC/USDT", 20)
    }

    @Test
    fun editedTrialIsCalculatedOverHistory() {
        StandIn.newUser()
        val repo = StandIn.pointApp().botRepository
        val sid = newPair(repo)
        compose.setContent { PairDetailScreen(PaddingValues(), sid, onBack = {}, onPairSettings = {}) }
        await(30_000) { shows("Моделирование") }
        compose.onNodeWithText("Моделирование").performClick()
        // The screen binds the pair's chart once the snapshot's history is in, and the first trial
        // calculates with no «Обновить историю».
        val vm = ViewModelProvider(compose.activity)["modeling-$sid", ModelingViewModel::class.java]
        await(30_000) { vm.state.value.chartHash != null }
        compose.onNodeWithTag("model-initial-capital").performTextReplacement("100")
        compose.onNodeWithTag("model-field-profit_percentage").performTextReplacement("0.6")
        await(60_000) { shows("Проба · закрытая прибыль") }
        // The control run on the snapshot's own settings comes with it.
        compose.onNodeWithTag("model-fact-reference", useUnmergedTree = true).performClick()
        await(60_000) { shows("Контрольный расчёт · исходные настройки") }
    }

    /** A trial typed before the chart is bound calculates once it is, on the snapshot loaded for that chart. */
    @Test
    fun trialTypedBeforeTheChartIsBoundCalculatesOnBinding() {
        StandIn.newUser()
        val repo = StandIn.pointApp().botRepository
        val vm = ModelingViewModel(repo, newPair(repo))
        compose.setContent { } // an idle screen, so each wait lets the looper run at once
        vm.enter()
        await(30_000) { vm.state.value.history != null }
        vm.capital("100")
        vm.edit("profit_percentage", "0.6")
        vm.bindChart(vm.state.value.sourceChart)
        await(60_000) { vm.state.value.result != null }
    }
}
