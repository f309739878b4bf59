/*
 * Tests the support chat as a user and as the admin. HostActivity registers ComponentActivity with
 * the shadow package manager, and RuleChain makes that happen before the compose rule starts. The
 * user test replaces the activity result registry so the file picker and the save dialog return
 * fixed content URIs backed by in-memory streams. It then sends, attaches, downloads, edits and
 * deletes, and checks the server thread at the end. The admin test seeds a client message, logs in
 * as admin, opens the client from the list, replies and clears, then checks that the client's
 * thread on the server is empty.
 */
package com.telbevio.companion.ui.support

import android.content.ComponentName
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.core.app.ActivityOptionsCompat
import com.telbevio.companion.MainLooperTestDispatcher
import com.telbevio.companion.StandIn
import com.telbevio.companion.data.api.SupportSendRequest
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Registers createComposeRule's host (ComponentActivity), which the app's manifest does not list. */
internal object HostActivity : ExternalResource() {
    /**
     * Runs before each test. addActivityIfNotPresent leaves an existing entry in place, so
     * repeated runs add nothing twice.
     */
    override fun before() {
        val app = StandIn.app
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    }
}

@RunWith(RobolectricTestRunner::class)
class SupportScreenTest {
    private val rule = createComposeRule(MainLooperTestDispatcher())
    /**
     * outerRule(HostActivity) runs its before step ahead of the compose rule's setup, so the
     * activity is registered before the rule launches it.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(HostActivity).around(rule)

    /**
     * Matches the exact text unless substring is set.
     */
    private fun waitFor(text: String, substring: Boolean = false) =
        rule.waitUntil(30_000) { rule.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }

    /** J41 as a user: send, attach a file (upload), download it, edit, delete. */
    @Test
    fun userSendsAttachesDownloadsEditsAndDeletes() {
        StandIn.newUser("sup")
        val resolver = StandIn.app.contentResolver
        // Reading picked yields the 5 bytes of "hello", and anything written to saved is collected
        // in out.
        val picked = Uri.parse("content://test/picked.txt")
        val saved = Uri.parse("content://test/saved.txt")
        val out = ByteArrayOutputStream()
        shadowOf(resolver).registerInputStream(picked, ByteArrayInputStream("hello".toByteArray()))
        shadowOf(resolver).registerOutputStream(saved, out)
        // The file picker and the save-as dialog answer at once with these addresses.
        val owner = object : ActivityResultRegistryOwner {
            override val activityResultRegistry = object : ActivityResultRegistry() {
                // Every launch is answered at once, inside launch. GetContent receives picked, and
                // any other contract receives saved.
                override fun <I, O> onLaunch(code: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    dispatchResult(code, if (contract is ActivityResultContracts.GetContent) picked else saved)
                }
            }
        }
        rule.setContent {
            // Only the screen under this provider sees the replaced registry.
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) { SupportScreen({}, {}) }
        }

        // The screen has a single text field, so onNode finds it without an index.
        rule.onNode(hasSetTextAction()).performTextInput("Не запускается пара")
        rule.onNodeWithText("➤").performClick()
        waitFor("Не запускается пара")

        rule.onNodeWithText("📎").performClick()
        // The attachment shows with "✕" before sending and with its size after sending.
        waitFor("📎 file ✕")
        rule.onNodeWithText("➤").performClick()
        // "5 Б" is the size of the 5-byte "hello", so it shows the upload carried the whole file.
        waitFor("📎 file · 5 Б")
        rule.onNodeWithText("📎 file · 5 Б").performClick()
        // Tapping the attachment saves it to saved. The download is complete once out holds
        // exactly "hello".
        rule.waitUntil(10_000) { out.toString() == "hello" }

        // A long press on the message opens it for editing, and the edit replaces the text in the
        // same input field.
        rule.onNodeWithText("Не запускается пара").performTouchInput { longClick() }
        rule.onNode(hasSetTextAction()).performTextReplacement("Пара не запускается")
        rule.onNodeWithText("➤").performClick()
        waitFor("изменено", substring = true)
        rule.onNodeWithText("Пара не запускается").assertExists()

        rule.onNodeWithText("📎 file · 5 Б").performTouchInput { longClick() }
        rule.onNodeWithText("Удалить").performClick()
        // The message with the attachment must disappear from the screen.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("📎 file · 5 Б")).fetchSemanticsNodes().isEmpty() }
        val thread = runBlocking { StandIn.app.api.supportThread() }
        // The server thread must hold only the edited text, so the deleted message is gone on the
        // server as well.
        assertEquals(listOf("Пара не запускается"), thread.map { it.text })
    }

    /** J41 as the admin: the client list with unread counts, the client's thread, a reply, clear. */
    @Test
    fun adminAnswersFromTheClientListAndClears() {
        val (client, _) = StandIn.newUser("client")
        // The client's message is sent before the admin login, which switches the app to the admin
        // account.
        runBlocking { StandIn.app.api.supportSend(SupportSendRequest(text = "Где мой отчёт?")) }
        runBlocking { StandIn.app.authRepository.login(StandIn.ADMIN, StandIn.ADMIN_PASSWORD) }
        rule.setContent { SupportScreen({}, {}) }

        waitFor(client)
        // The client's row carries the unread badge.
        rule.onNode(hasText(client) and hasText("1") and hasClickAction()).performClick()
        waitFor("ОЧИСТИТЬ")
        rule.onNodeWithText("Где мой отчёт?").assertExists()
        rule.onNode(hasSetTextAction()).performTextInput("Отчёт в разделе «Мой счёт»")
        rule.onNodeWithText("➤").performClick()
        waitFor("Отчёт в разделе «Мой счёт»")

        rule.onNodeWithText("ОЧИСТИТЬ").performClick()
        // The lower-case "Очистить" is the confirm button shown after the upper-case one.
        rule.onNodeWithText("Очистить").performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Где мой отчёт?")).fetchSemanticsNodes().isEmpty() }
        // Read with the client login, the thread must be empty after clearing.
        assertEquals(0, runBlocking { StandIn.app.api.supportThread(client) }.size)
    }
}
