/*
 * Tests pair settings and presets against a live repository session. stoppedPair creates a new
 * user and pair, stops the pair and polls sessions. open mounts SettingsScreen and waits until the
 * check_interval field shows, loading is over and the read-only marker is gone. The first test
 * enters a value above the limit, applies the offered fix and checks the saved value through the
 * repository. The second saves a preset, shows its diff and applies it. It then queues the preset
 * as pending for new pairs and checks that an entry added while applyPending runs is kept for the
 * next run.
 */
package com.telbevio.companion.ui.settings

import android.os.Looper
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performTextReplacement
import com.telbevio.companion.MainLooperTestDispatcher
import com.telbevio.companion.StandIn
import com.telbevio.companion.data.ApiResult
import com.telbevio.companion.data.BotRepository
import com.telbevio.companion.data.api.pairKeyOf
import java.time.Duration
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Pair settings (J23) and presets (J24) against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {

    @get:Rule val compose = createComposeRule(MainLooperTestDispatcher())

    /** Lets the main looper run the view model's replies and polling delays while waiting. */
    private fun await(timeoutMs: Long = 30_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out: " + compose.onAllNodesWithTag("settings-message").fetchSemanticsNodes().map { it.config.toString() } }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            compose.waitForIdle()
        }
    }

    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun tagged(tag: String) = compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()

    /** A new pair on a fresh account, stopped so that its settings can be edited. */
    private fun stoppedPair(pair: String): Pair<BotRepository, String> {
        // No prefix is given here, unlike the other tests' newUser calls.
        StandIn.newUser()
        val repo = StandIn.pointApp().botRepository
        runBlocking { repo.createPair(pair, "mexc") }
        val sid = StandIn.sessionId(repo, pair, 30)
        runBlocking {
            repo.sendCommand("STOP", sid)
            // The sessions list is read 30 times after STOP and the results are thrown away. Each
            // cast fails the test if a call returns an error.
            repeat(30) { (repo.sessions() as ApiResult.Success).data }
        }
        return repo to sid
    }

    private fun open(sid: String, pair: String) {
        compose.setContent { SettingsScreen(PaddingValues(), onBack = {}, sessionId = sid, selectedPair = pair) }
        // All three conditions must hold together. Without the read-only check, editing could
        // start on a form that rejects input.
        await { tagged("setting-check_interval") && !shows("Загружаю настройки") && !tagged("settings-readonly") }
    }

    /**
     * Reads the saved check_interval from the server settings as the content of its JSON
     * primitive. !! fails if the key is missing.
     */
    private fun checkInterval(repo: BotRepository, sid: String) =
        (runBlocking { repo.settings(sid) } as ApiResult.Success).data.config["check_interval"]!!.jsonPrimitive.content

    /** J23: an out-of-range value is flagged with a quick fix; the fixed value is saved and the bot applies it. */
    @Test
    @Config(qualifiers = "w400dp-h1000dp")
    fun fixedValueIsSavedAndApplied() {
        val (repo, sid) = stoppedPair("BTC/USDT")
        open(sid, "BTC/USDT")
        // 4000 is above the 3600 limit named in the warning. The fix button sets the field to
        // 3600, which is the value checked after saving.
        compose.onNodeWithTag("setting-check_interval").performTextReplacement("4000")
        compose.onNodeWithText("Больше допустимого (3600)").assertExists()
        compose.onNodeWithTag("fix-check_interval").performScrollTo().performClick()
        compose.onNodeWithTag("settings-save").performClick()
        // The wait allows up to 90 s because the message appears only after the bot applies the
        // settings.
        await(90_000) { shows("Настройки применены боту") }
        assertEquals("3600", checkInterval(repo, sid))
    }

    /** J24: a preset saved from the form shows its diff and applies; chosen for a new pair, it is applied once the pair appears. */
    @Test
    fun presetIsSavedDiffedAndAppliedToANewPair() {
        val (repo, sid) = stoppedPair("BTC/USDT")
        val ctx = StandIn.app
        PresetStore.reload(ctx)
        open(sid, "BTC/USDT")
        compose.onNodeWithTag("setting-check_interval").performTextReplacement("7")
        compose.onNodeWithTag("preset-save").performScrollTo().performClick()
        // The name field is the only editable node inside a dialog, so the match is unique.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("Тихий")
        compose.onNodeWithText("Прогноз цикла: выдержит падение", substring = true).assertExists()
        // The click is sent as a semantics action, which runs the button's handler without a touch
        // hit test.
        compose.onNodeWithText("СОХРАНИТЬ НАБОР").performSemanticsAction(SemanticsActions.OnClick)
        // single() throws unless the store holds exactly one preset, so no other preset may be
        // stored before this save.
        val preset = PresetStore.items.value.single()
        assertEquals("Тихий" to "7", preset.name to preset.values["check_interval"])

        compose.onNodeWithTag("settings-discard").performClick()
        compose.onNodeWithTag("preset-Тихий").performScrollTo().performClick()
        // The diff lists check_interval because the preset's 7 differs from the form after the
        // discard.
        compose.onNodeWithTag("preset-change-check_interval").assertExists()
        compose.onNodeWithTag("preset-apply").performClick()
        // After applying, the changed field's label carries the "•" mark.
        compose.onNodeWithText("Частота обновления •").assertExists()

        runBlocking { repo.createPair("ETH/USDT", "mexc") }
        // The preset is set as pending before the new pair's session is looked up. The cards read
        // afterwards include that pair, so applyPendingInBackground can match the key.
        PresetStore.setPending(ctx, pairKeyOf("ETH/USDT", "mexc"), preset.id)
        val eth = StandIn.sessionId(repo, "ETH/USDT", 30)
        val cards = runBlocking { (repo.sessions() as ApiResult.Success).data }
        PresetStore.applyPendingInBackground(ctx, repo, cards)
        // Success is seen in the server's settings for the new session, not on screen.
        await(60_000) { checkInterval(repo, eth) == "7" }

        // A preset chosen for another pair while a run is sending stays pending for the next run.
        PresetStore.setPending(ctx, pairKeyOf("ETH/USDT", "mexc"), preset.id)
        // async shares runBlocking's single thread. yield lets applyPending start and suspend, so
        // the SOL entry is added in the middle of its run.
        runBlocking {
            val run = async { PresetStore.applyPending(ctx, repo, cards) }
            yield()
            PresetStore.setPending(ctx, pairKeyOf("SOL/USDT", "mexc"), preset.id)
            run.await()
            repo.createPair("SOL/USDT", "mexc")
        }
        StandIn.sessionId(repo, "SOL/USDT", 30)
        // applyPending must return a non-null result for the new SOL pair, which shows that its
        // pending entry outlived the earlier run.
        assertNotNull(runBlocking { PresetStore.applyPending(ctx, repo, (repo.sessions() as ApiResult.Success).data) })
    }
}
