/*
 * Launches MainActivity under Robolectric for a new user whose tour is already done, waits for the
 * first WHATS_NEW_PAGES title, clicks ДАЛЕЕ through to the last page, dismisses with ПОНЯТНО and
 * checks that WhatsNewStore then holds 124 as the seen version.
 */
package com.telbevio.companion.ui.whatsnew

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.telbevio.companion.MainActivity
import com.telbevio.companion.MainLooperTestDispatcher
import com.telbevio.companion.StandIn
import com.telbevio.companion.data.WhatsNewStore
import com.telbevio.companion.ui.tour.Tour
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class WhatsNewDialogTest {
    /**
     * The empty rule hosts no activity, so the test launches MainActivity itself through
     * ActivityScenario.
     */
    @get:Rule val rule = createEmptyComposeRule(MainLooperTestDispatcher())

    /** J39 from the start: on Home (the tour done) the dialog opens, pages to its end and records this version as seen. */
    @Test
    fun opensOnHomePagesThroughAndMarksTheVersionSeen() {
        StandIn.newUser("news")
        Tour.markDone(StandIn.app); Tour.intro = false
        ActivityScenario.launch(MainActivity::class.java)
        rule.waitUntil(30_000) {
            // Each poll idles the main looper so queued launch and composition work runs between
            // checks.
            ShadowLooper.idleMainLooper()
            rule.onAllNodesWithText(WHATS_NEW_PAGES.first().title).fetchSemanticsNodes().isNotEmpty()
        }
        // N pages take N − 1 clicks: with three pages, two clicks reach the last.
        repeat(WHATS_NEW_PAGES.size - 1) { rule.onNodeWithText("ДАЛЕЕ").performClick() }
        rule.onNodeWithText(WHATS_NEW_PAGES.last().title).assertExists()
        rule.onNodeWithText("ПОНЯТНО").performClick()
        rule.waitUntil(5_000) { ShadowLooper.idleMainLooper(); !WhatsNewUi.open }
        assertEquals(124, runBlocking { WhatsNewStore.seenVersion(StandIn.app) })
    }
}
