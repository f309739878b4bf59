package com.telbevio.companion.ui.modeling

import android.os.Looper
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.telbevio.companion.StandIn
import com.telbevio.companion.data.ApiResult
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J22: the modeling tab runs an edited trial over the pair's history through BotRepository. */
@RunWith(RobolectricTestRunner::class)
class ModelingPanelTest {

    @get:Rule val compose = createComposeRule()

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
        val vm = ModelingViewModel.Factory(repo, sid).create(ModelingViewModel::class.java)
        compose.setContent {
            val state by vm.state.collectAsState()
            ModelingPanel(vm, state, onEvent = {})
        }
        compose.runOnUiThread { vm.enter() }
        await(20_000) { vm.state.value.snapshotId != null || vm.state.value.error != null }
        assertTrue(vm.state.value.toString(), vm.state.value.snapshotId != null)
        // The host binds the pair's chart (onSelectPeriod), then the history is refreshed for it.
        compose.runOnUiThread { vm.bindChart(vm.state.value.sourceChart) }
        await(20_000) { vm.state.value.chartHash != null }
        compose.onNodeWithTag("model-conditions").performClick()
        compose.onNodeWithText("Обновить историю").performClick()
        compose.onNodeWithText("Закрыть").performClick()
        await(20_000) { vm.state.value.snapshotId != null && !vm.state.value.loading }
        compose.onNodeWithTag("model-initial-capital").performTextReplacement("100")
        compose.onNodeWithTag("model-field-profit_percentage").performTextReplacement("0.6")
        await(60_000) { vm.state.value.result != null || vm.state.value.error != null }
        val result = vm.state.value.result
        assertTrue(vm.state.value.error.orEmpty(), result != null && result.events.isNotEmpty())
        compose.onNodeWithText("Проба · закрытая прибыль").assertExists()
    }
}
