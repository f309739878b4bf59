package com.telbevio.companion.ui.tour

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.telbevio.companion.MainActivity
import com.telbevio.companion.MainLooperTestDispatcher
import com.telbevio.companion.StandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** J43 from the start: the offer on Home, the steps over the app's and the demo screens, the finale. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class TourTest {
    @get:Rule val rule = createEmptyComposeRule(MainLooperTestDispatcher())

    @Before
    fun fresh() {
        StandIn.newUser("tour")
        Tour.stop(); Tour.finale = false; Tour.intro = false
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    private lateinit var scenario: ActivityScenario<MainActivity>

    @After
    fun closeTheApp() = StandIn.close(scenario)

    private fun await(text: String) = rule.waitUntil(30_000) {
        ShadowLooper.idleMainLooper()
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun tap(text: String) { await(text); rule.onNodeWithText(text).performClick(); rule.waitForIdle() }

    /** Clicks «Далее» until the step titled [title] shows, each time once [ready] holds. */
    private fun nextUntil(title: String, ready: () -> Boolean = { true }) {
        while (rule.onAllNodesWithText(title).fetchSemanticsNodes().isEmpty()) { rule.waitUntil(5_000, ready); tap("Далее") }
    }

    @Test
    fun offerStepsAcrossTheScreensAndFinale() {
        tap("Начать")
        await("Твой портфель")
        nextUntil("Посмотрим на пару")
        tap("Открыть пример")
        await("Карточка пары")
        rule.waitUntil(5_000) { Tour.targets.containsKey("card_whole") }
        nextUntil("Открой пару")
        // The TAP step lets the tap through the spotlight to the card, which opens the pair.
        tap("Баланс")
        await("График")
        assertEquals(R_DEMO_PAIR, Tour.step?.screen)
        // Each step on the demo pair finds its target: the trades on «Сделки», START, STOP and
        // RELOAD on «Сводка».
        nextUntil("Настройки пары") { Tour.step?.target.let { it == null || it in Tour.targets } }
        tap("НАСТРОЙКИ  ⚙")
        await("Разделы настроек")
        nextUntil("Пример закончился")
        tap("К сообщениям")
        await("Фильтры")
        nextUntil("Профиль")
        // The spotlight is on the bottom bar's profile tab, and the tap goes through to it.
        tap("ПРОФИЛЬ")
        await("Мой счёт")
        nextUntil("Обучение")
        tap("Готово")
        await("ГОТОВО!")
        tap("Отлично")
        assertFalse(Tour.finale)
        assertFalse(Tour.shouldOffer(StandIn.app))
    }

    @Test
    fun closingKeepsTheStepAndTheOfferResumesThere() {
        tap("Начать")
        tap("Далее")
        await("Добавить пару")
        tap("✕")
        assertFalse(Tour.active)
        assertTrue(Tour.shouldOffer(StandIn.app))
        Tour.intro = true
        tap("Продолжить с шага 2")
        await("Добавить пару")
        assertEquals(1, Tour.index)
    }
}
