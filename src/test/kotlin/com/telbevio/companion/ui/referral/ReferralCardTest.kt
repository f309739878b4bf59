/*
 * Runs the referral card for a new user from start to finish. It sends the sign-up claim and waits
 * for the status text, then opens the link and expects an ACTION_VIEW intent carrying the server's
 * link, then copies the link and compares the clipboard text. The clipboard is captured from
 * LocalClipboardManager inside composition, so the test reads the same manager the card writes to.
 */
package com.telbevio.companion.ui.referral

import android.content.Intent
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.telbevio.companion.MainLooperTestDispatcher
import com.telbevio.companion.StandIn
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReferralCardTest {
    @get:Rule val rule = createComposeRule(MainLooperTestDispatcher())

    /**
     * Polls for up to 15 s for any node whose text contains the given text.
     */
    private fun await(text: String) = rule.waitUntil(15_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** J38: the server's link is opened and copied; the sign-up claim goes to the owner and shows its status. */
    @Test
    fun linkIsOpenedCopiedAndClaimed() {
        StandIn.newUser("ref")
        // This must be exactly the link the server gives the card, since both the opened intent
        // and the clipboard are compared with it.
        val link = "https://www.bybit.com/invite?ref=TELBEVIO"
        lateinit var clipboard: ClipboardManager
        rule.setContent {
            clipboard = LocalClipboardManager.current
            ReferralCard()
        }
        // The claim answers after the card's first request, so the server's link is in place by then.
        rule.onNodeWithText("Я зарегистрировался по ссылке →").performClick()
        await("Владелец сервиса проверяет приглашение")

        rule.onNodeWithText("ОТКРЫТЬ BYBIT").performClick()
        // nextStartedActivity takes the intent Robolectric recorded when the card started an
        // activity.
        val opened = shadowOf(StandIn.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(link, opened.dataString)
        rule.onNodeWithText("Скопировать").performClick()
        await("Ссылка скопирована")
        // getText() returns null if nothing was copied, which makes the comparison fail instead of
        // throwing.
        assertEquals(link, clipboard.getText()?.text)
    }
}
