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
import com.telbevio.companion.data.ApiResult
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

    @Test
    fun editedTrialIsCalculatedOverHistory() {
        StandIn.newUser()
        val repo = StandIn.pointApp().botRepository
        runBlocking { repo.createPair("BTC/USDT", "mexc") }
        val sid = runBlocking {
            var id: String? = null
            repeat(20) { if (id == null) id = (repo.sessions() as ApiResult.Success).data.firstOrNull()?.session_id }
            id!!
        }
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
}
