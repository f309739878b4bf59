/*
 * Exercises the non-admin MoneyScreen against StandIn: the free-period notice, linking a MEXC
 * email, the top-up flow, crediting a claimed transfer, the deals and movements pages, and sharing
 * the monthly report. Each test starts with open(), which creates a fresh user and waits until
 * both the account heading and the top-up entry appear. Steps are driven by visible text. Outcomes
 * are checked through billing(), which reads the server's state.
 */
package com.telbevio.companion.ui.money

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.telbevio.companion.MainLooperTestDispatcher
import com.telbevio.companion.StandIn
import com.telbevio.companion.data.ApiResult
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MoneyScreenTest {
    @get:Rule val rule = createComposeRule(MainLooperTestDispatcher())

    private fun open() {
        StandIn.newUser("money")
        rule.setContent { MoneyScreen(PaddingValues(), isAdmin = false, onBack = {}) }
        await("МОЙ СЧЁТ")
        await("ПОПОЛНИТЬ")
    }

    /**
     * Waits up to 15 s for any node whose text contains the fragment, so labels with dates or
     * amounts appended still match.
     */
    private fun await(text: String) = rule.waitUntil(15_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Scrolling first lets the click reach controls below the visible area; onNodeWithText fails
     * if the text matches no node or several.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /**
     * The cast to ApiResult.Success makes any failed billing call throw, which fails the test.
     */
    private fun billing() = runBlocking { (StandIn.app.botRepository.billing() as ApiResult.Success).data }

    @Test
    fun accountShowsTheFreePeriod() {
        open()
        await("БЕСПЛАТНЫЙ ПЕРИОД")
        await("доля сервиса пока не списывается")
        rule.onNodeWithText("до ", substring = true).assertExists()
    }

    @Test
    fun mexcEmailIsLinked() {
        open()
        await("ПОЧТА АККАУНТА MEXC")
        rule.onNode(hasSetTextAction()).performTextInput("me@example.com")
        click("СОХРАНИТЬ")
        // Saving is judged by the email prompt leaving the screen, and the stored address is then
        // read back from the server.
        rule.waitUntil(15_000) { rule.onAllNodesWithText("ПОЧТА АККАУНТА MEXC").fetchSemanticsNodes().isEmpty() }
        assertEquals("me@example.com", billing().mexc_email)
    }

    @Test
    fun topUpPassesTheGateThenClaimsByAmountAndByTxid() {
        open()
        click("ПОПОЛНИТЬ")
        await("ПРОДОЛЖИТЬ")
        // The acknowledgement is clicked before ПРОДОЛЖИТЬ, the order this flow follows to reach
        // the «Я ПЕРЕВЁЛ» step.
        click("Понял: вывести обратно нельзя")
        click("ПРОДОЛЖИТЬ")
        await("Я ПЕРЕВЁЛ")
        // The first text field takes the amount; after «Заявка принята» the second field takes the
        // transfer id.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("25")
        click("Я ПЕРЕВЁЛ")
        await("Заявка принята")
        rule.onAllNodes(hasSetTextAction())[1].performScrollTo().performTextInput("abcdef123456")
        click("УКАЗАТЬ ПЕРЕВОД")
        await("Зачислено")
        assertTrue(billing().balance > 0)
    }

    @Test
    fun transferOfAClaimedAmountIsCredited() {
        open()
        // The amount is claimed first, so the later 17.0 deposit under its own txid is matched to
        // that claim and credited.
        runBlocking { StandIn.app.botRepository.billingSent(17.0) }
        StandIn.server.incomingDeposit("claimed0001", 17.0, "c***@mail")
        click("ДВИЖЕНИЯ")
        await("пополнение claimed0001")
        assertEquals(17.0, billing().balance, 0.001)
    }

    @Test
    fun dealsByMonthAndMovements() {
        open()
        runBlocking { StandIn.app.botRepository.billingClaim("movement0001") }
        click("МОИ СДЕЛКИ")
        await("Итого за месяц")
        await("В этом месяце закрытых сделок нет")
        click("←  Назад")
        click("ДВИЖЕНИЯ")
        await("Пополнение")
        await("перевод movement…")
    }

    @Test
    fun monthlyReportIsSharedAsPng() {
        open()
        click("📊  ОТЧЁТ ЗА МЕСЯЦ")
        await("ЗАРАБОТАНО · МЕСЯЦ ИДЁТ")
        rule.onNodeWithText("ПОДЕЛИТЬСЯ КАРТИНКОЙ").assertExists()
        // The host draws no frames, so the card's layer can't be captured here; the PNG goes the
        // rest of the way (cache/reports, FileProvider, chooser) from a plain bitmap.
        val bmp = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888)
        runBlocking { shareBitmap(StandIn.app, bmp, "telbevio-test.png") }
        // Robolectric records the started chooser rather than showing it, and nextStartedActivity
        // returns that intent.
        val started = shadowOf(StandIn.app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, started.action)
        @Suppress("DEPRECATION")
        val uri = started.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.telbevio.companion.fileprovider", uri.authority)
        assertTrue(File(File(StandIn.app.cacheDir, "reports"), "telbevio-test.png").length() > 0)
    }
}
