package com.telbevio.companion.ui.whatsnew

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.telbevio.companion.StandIn
import com.telbevio.companion.data.WhatsNewStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WhatsNewDialogTest {
    @get:Rule val rule = createComposeRule()

    /** J39: the dialog pages through to its end, closes, and records this version as seen. */
    @Test
    fun pagesThroughAndMarksTheVersionSeen() {
        WhatsNewUi.open = true
        rule.setContent { if (WhatsNewUi.open) WhatsNewDialog(onDismiss = { WhatsNewUi.open = false }) }
        rule.onNodeWithText(WHATS_NEW_PAGES.first().title).assertExists()
        repeat(WHATS_NEW_PAGES.size - 1) { rule.onNodeWithText("ДАЛЕЕ").performClick() }
        rule.onNodeWithText(WHATS_NEW_PAGES.last().title).assertExists()
        rule.onNodeWithText("ПОНЯТНО").performClick()
        rule.waitUntil(5_000) { !WhatsNewUi.open }
        assertEquals(124, runBlocking { WhatsNewStore.seenVersion(StandIn.app) })
        assertFalse(WhatsNewUi.open)
    }
}
