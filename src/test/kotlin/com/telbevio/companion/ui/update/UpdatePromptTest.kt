/*
 * Publishes build "125" on the server with known bytes, shows UpdatePrompt, taps the update button
 * and waits for the install button. It then checks the downloaded file byte for byte, and checks
 * that the installer intent carries the APK MIME type and a content URI. The finally block
 * publishes "124" again and resets the shared UpdatePromptState fields, so later tests start
 * without an offer.
 */
package com.telbevio.companion.ui.update

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.telbevio.companion.MainLooperTestDispatcher
import com.telbevio.companion.StandIn
import com.telbevio.companion.update.ApkUpdater
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdatePromptTest {
    @get:Rule val rule = createComposeRule(MainLooperTestDispatcher())

    private fun await(text: String) = rule.waitUntil(15_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** J35: a newer build on the server is offered, downloaded with progress and handed to the installer. */
    @Test
    fun newerBuildIsDownloadedAndInstalled() {
        StandIn.newUser("update")
        // The 300,000 patterned bytes are compared in full later, so a truncated or reordered
        // download fails.
        val apk = ByteArray(300_000) { (it % 251).toByte() }
        StandIn.server.publishApp("125", apk)
        try {
            // Install permission is granted on the shadow package manager before the prompt is
            // shown.
            shadowOf(StandIn.app.packageManager).setCanRequestPackageInstalls(true)
            rule.setContent { UpdatePrompt(controls = true) }
            await("v125")
            rule.onNodeWithText("ОБНОВИТЬ").performClick()
            await("УСТАНОВИТЬ")

            // updateFile is where the app keeps the download for version "125", and its bytes must
            // equal the published ones.
            assertArrayEquals(apk, ApkUpdater.updateFile(StandIn.app, "125").readBytes())
            val install = shadowOf(StandIn.app).nextStartedActivity
            assertEquals("application/vnd.android.package-archive", install.type)
            // The installer receives a content URI rather than a file path.
            assertEquals("content", install.data!!.scheme)
        } finally {
            StandIn.server.publishApp("124", "TelbeVio stub build 124".toByteArray())
            // UpdatePromptState is shared between tests, so its offer and dismissed flags are
            // reset here even if an assertion failed.
            UpdatePromptState.offer = null
            UpdatePromptState.dismissed = false
        }
    }
}
