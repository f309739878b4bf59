/*
 * Renders HelpScreen under Robolectric and checks that its topics expand one at a time and that
 * the header's back row calls onBack.
 */
package com.telbevio.companion.ui.help

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.telbevio.companion.MainLooperTestDispatcher
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HelpScreenTest {
    @get:Rule val rule = createComposeRule(MainLooperTestDispatcher())

    /** J40: a topic opens to its blocks, opening another closes it, and the header goes back. */
    @Test
    fun topicsExpandOneAtATime() {
        // back is set only inside the onBack lambda, so the final assertTrue proves the header row
        // invoked it.
        var back = false
        rule.setContent { HelpScreen(onBack = { back = true }) }
        val warn = "Вывод не включай и IP не привязывай"
        // The match is by substring, so any block containing the warning counts, and its absence
        // here means the topics start collapsed.
        rule.onNodeWithText(warn, substring = true).assertDoesNotExist()
        rule.onNodeWithText("2. Ключи бирж").performClick()
        rule.onNodeWithText(warn, substring = true).assertExists()
        rule.onNodeWithText("1. Главная и пары").performClick()
        // Opening topic 1 has to collapse topic 2, so the warning disappears again.
        rule.onNodeWithText(warn, substring = true).assertDoesNotExist()
        rule.onNodeWithText("←  Назад").performClick()
        assertTrue(back)
    }
}
