package com.telbevio.companion.ui.tour

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.telbevio.companion.StandIn
import com.telbevio.companion.ui.screens.PairDetailScreen
import com.telbevio.companion.ui.settings.SettingsScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** TourHost over the demo screens, routed as the app's NavHost routes them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class TourTest {
    @get:Rule val rule = createComposeRule()
    private val ctx: Context get() = StandIn.pointApp()

    @Before
    fun fresh() {
        ctx.getSharedPreferences("tour", Context.MODE_PRIVATE).edit().clear().commit()
        Tour.stop(); Tour.finale = false
        rule.setContent {
            val nav = rememberNavController()
            val entry by nav.currentBackStackEntryAsState()
            LaunchedEffect(Unit) {
                Tour.navigate = { if (nav.currentDestination?.route != it) nav.navigate(it) }
            }
            LaunchedEffect(entry) { Tour.onRoute(entry?.destination?.route) }
            Box(Modifier.fillMaxSize()) {
                NavHost(nav, startDestination = R_HOME) {
                    composable(R_HOME) { Box(Modifier.fillMaxSize()) }
                    composable(R_DEMO_DECK) { TourDemoDeckScreen(PaddingValues()) { nav.navigate(R_DEMO_PAIR) } }
                    composable(R_DEMO_PAIR) {
                        PairDetailScreen(PaddingValues(), null, onBack = {},
                            onOpenTour = { nav.navigate(R_DEMO_SETTINGS) }, state = remember { demoPairState() })
                    }
                    composable(R_DEMO_SETTINGS) {
                        SettingsScreen(PaddingValues(), account = DEMO_SESSION, pairSymbol = "SOL/USDT", onBack = {}, isAdmin = true)
                    }
                    composable(R_MESSAGES) { Box(Modifier.fillMaxSize()) }
                    composable(R_PROFILE) { Box(Modifier.fillMaxSize()) }
                }
                TourHost()
            }
        }
    }

    private fun await(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun tap(text: String) { await(text); rule.onNodeWithText(text).performClick(); rule.waitForIdle() }

    /** Clicks «Далее» until the step titled [title] shows. */
    private fun nextUntil(title: String) {
        while (rule.onAllNodesWithText(title).fetchSemanticsNodes().isEmpty()) tap("Далее")
    }

    @Test
    fun offerStepsAcrossDemoScreensAndFinale() {
        assertTrue(Tour.shouldOffer(ctx))
        Tour.intro = true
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
        nextUntil("Настройки пары")
        tap("НАСТРОЙКИ  ⚙")
        await("Разделы настроек")
        nextUntil("Пример закончился")
        tap("К сообщениям")
        await("Фильтры")
        nextUntil("Профиль")
        // Its target is the bottom bar's profile tab; arriving on the route advances the step.
        rule.runOnUiThread { Tour.navigate(R_PROFILE) }
        await("Мой счёт")
        nextUntil("Обучение")
        tap("Готово")
        await("ГОТОВО!")
        tap("Отлично")
        assertFalse(Tour.finale)
        assertFalse(Tour.shouldOffer(ctx))
    }

    @Test
    fun closingKeepsTheStepAndTheOfferResumesThere() {
        Tour.intro = true
        tap("Начать")
        tap("Далее")
        await("Добавить пару")
        tap("✕")
        assertFalse(Tour.active)
        assertTrue(Tour.shouldOffer(ctx))
        Tour.intro = true
        tap("Продолжить с шага 2")
        await("Добавить пару")
        assertEquals(1, Tour.index)
    }
}
