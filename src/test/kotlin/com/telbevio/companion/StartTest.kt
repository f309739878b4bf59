package com.telbevio.companion

import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.biometric.BiometricManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.telbevio.companion.data.SavedCredentials
import com.telbevio.companion.data.WhatsNewStore
import com.telbevio.companion.data.api.FuturesCreateRequest
import com.telbevio.companion.fcm.NotificationHelper
import com.telbevio.companion.ui.futures.FuturesMode
import com.telbevio.companion.ui.tour.Tour
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowLooper

/**
 * The app from its start (TelbeVioApp, MainActivity) against the stand-in server. The first test is
 * also the README's start command: it saves a picture of the first screen to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule(MainLooperTestDispatcher())

    private var scenario: ActivityScenario<MainActivity>? = null

    private fun start(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    @After
    fun closeTheApp() = StandIn.close(scenario)

    private fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(30_000) {
        ShadowLooper.idleMainLooper()
        condition()
    }

    private fun waitForText(text: String) = waitFor { shows(text) }

    private fun loggedOutApp(): TelbeVioApp = StandIn.pointApp().also {
        runBlocking { it.sessionStore.clear() }
        Tour.intro = false // an offer left by an earlier test of this JVM
    }

    /** J1 without a session: Splash goes on to Login. */
    @Test
    fun startsOnLoginWithoutSessionAndSavesAPicture() {
        loggedOutApp()
        val scenario = start()
        waitForText("ВОЙТИ")
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target").mkdirs()
            File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    /** J1 with a session, J7 push token and channel, J8 a crash of the last run reported on start. */
    @Test
    fun startsOnHomeWithSessionRegistersPushAndSendsThePendingCrash() {
        val (login, _) = StandIn.newUser("start")
        val app = StandIn.app
        File(app.filesDir, "last-crash.txt").writeText("2026-12-16 10:00:00\njava.lang.IllegalStateException: boom")
        CrashLog.sendPending(app)
        start()
        waitForText("ПАРЫ")
        waitFor { StandIn.server.deviceTokens(login).isNotEmpty() }
        assertTrue(StandIn.server.deviceTokens(login).single().startsWith("local-"))
        assertNotNull(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(NotificationHelper.CHANNEL_ID))
        waitFor { StandIn.server.crashReports().any { "boom" in it } }
        assertTrue(!File(app.filesDir, "last-crash.txt").exists())
    }

    /** J4: the server stops taking the session; the saved credentials log in again silently. */
    @Test
    fun silentReloginWhenTheServerDropsTheSession() {
        val (login, password) = StandIn.newUser("relogin")
        val app = StandIn.app
        runBlocking { app.authRepository.login(login, password, app, remember = true) }
        val old = runBlocking { app.sessionStore.tokenFlow.first() }
        start()
        waitForText("ПАРЫ")
        runBlocking { runCatching { app.api.logout() } } // the server forgets the token, the app keeps it
        runBlocking { app.botRepository.sessions() }      // the next call meets a 401
        waitFor { runBlocking { app.sessionStore.tokenFlow.first() }.let { it != null && it != old } }
        assertTrue(!shows("Важно: повторите вход"))
    }

    /** J4 without saved credentials: the dialog asks to log in again. */
    @Test
    fun reloginDialogWithoutSavedCredentials() {
        StandIn.newUser("dialog")
        val app = StandIn.app
        SavedCredentials.forget(app)
        start()
        waitForText("ПАРЫ")
        runBlocking { runCatching { app.api.logout() } }
        runBlocking { app.botRepository.sessions() }
        waitForText("Важно: повторите вход")
        compose.onNodeWithText("Повторить вход").performClick()
        waitForText("ВОЙТИ")
        assertEquals(null, runBlocking { app.sessionStore.tokenFlow.first() })
    }

    /** A new user's Home from the start, with nothing over it; [prepare] runs before the start. */
    private fun startOnHome(prefix: String, prepare: () -> Unit = {}): String {
        val (login, _) = StandIn.newUser(prefix)
        Tour.markDone(StandIn.app) // the tour's offer would cover Home, and so would «Что нового»
        Tour.intro = false
        runBlocking { WhatsNewStore.markSeen(StandIn.app, BuildConfig.VERSION_CODE) }
        prepare()
        start()
        waitForText("ПАРЫ")
        return login
    }

    /** A new user's Profile, reached from the start through Home. */
    private fun startOnProfile(prefix: String): String {
        val login = startOnHome(prefix)
        compose.onNodeWithText("ПРОФИЛЬ").performClick()
        waitFor { shows(login, substring = true) }
        return login
    }

    /** J5: log out from Profile. */
    @Test
    fun logoutFromProfile() {
        startOnProfile("logout")
        compose.onNodeWithText("ВЫЙТИ").performScrollTo().performClick()
        waitForText("ВОЙТИ")
        assertEquals(null, runBlocking { StandIn.app.sessionStore.tokenFlow.first() })
    }

    /** J41: an ordinary user opens the support chat from Profile; the admin gets the message. */
    @Test
    fun userWritesToSupportFromProfile() {
        val login = startOnProfile("asks")
        compose.onNodeWithText("СВЯЗАТЬСЯ С НАМИ").performScrollTo().performClick()
        waitForText("➤")
        compose.onNode(hasSetTextAction()).performTextInput("Как добавить пару?")
        compose.onNodeWithText("➤").performClick()
        waitForText("Как добавить пару?")
        runBlocking { StandIn.app.authRepository.login(StandIn.ADMIN, StandIn.ADMIN_PASSWORD) }
        assertEquals(listOf("Как добавить пару?"), runBlocking { StandIn.app.api.supportThread(login) }.map { it.text })
    }

    /** J27: Home's futures switch opens once the server allows futures; it shows the card rows, and a row opens the card. */
    @Test
    fun futuresSwitchOnHomeShowsTheCardsAndOneOpens() {
        startOnHome("fut") {
            val request = FuturesCreateRequest("BTCUSDT", "demo", "100", UUID.randomUUID().toString(), "Канал 15м")
            runBlocking { StandIn.app.botRepository.futuresCreate(request) }
        }
        try {
            waitFor { !shows("Проверяем доступность фьючерсов…") }
            assertTrue(!shows("ФЬЮЧЕРСЫ · BTCUSDT", substring = true))
            compose.onNodeWithTag("futures_switch").performClick()
            waitFor { shows("ФЬЮЧЕРСЫ · BTCUSDT", substring = true) }
            compose.onNodeWithText("ФЬЮЧЕРСЫ · BTCUSDT", substring = true).performClick()
            waitFor { compose.onAllNodesWithTag("futures_summary", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        } finally {
            FuturesMode.enabled = false // the mode is the process's, and later tests expect the pairs
        }
    }

    /** J6: with the app lock on, the start shows the lock screen instead of the app. */
    @Test
    fun appLockShowsTheLockScreenOnStart() {
        StandIn.newUser("lock")
        runBlocking { StandIn.app.sessionStore.setBiometricEnabled(true) }
        Shadow.extract<ShadowBiometricManager>(StandIn.app.getSystemService(android.hardware.biometrics.BiometricManager::class.java)).apply {
            setCanAuthenticate(true)
            setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL)
        }
        start()
        waitForText("Приложение заблокировано")
        assertTrue(!shows("ПАРЫ"))
        runBlocking { StandIn.app.sessionStore.setBiometricEnabled(false) }
    }
}
