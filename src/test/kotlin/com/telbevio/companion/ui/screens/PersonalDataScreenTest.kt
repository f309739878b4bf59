/*
 * Walks the personal data screen through saving, rechecking and removing exchange API keys for a
 * new user. Text fields are found by their index among all nodes with a set-text action, so each
 * type call depends on which forms are still open. Once a key is saved, its form folds, and
 * fieldsLeft waits for the field count to drop before the next indexes are used.
 */
package com.telbevio.companion.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.telbevio.companion.MainLooperTestDispatcher
import com.telbevio.companion.StandIn
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PersonalDataScreenTest {
    @get:Rule val rule = createComposeRule(MainLooperTestDispatcher())

    private fun await(text: String) = rule.waitUntil(40_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * The index counts every editable field in the composition in order. performScrollTo brings
     * the field into view before the text is typed.
     */
    private fun type(index: Int, text: String) =
        rule.onAllNodes(hasSetTextAction())[index].performScrollTo().performTextInput(text)

    /** A saved key's form folds once the exchanges list is reread: wait for the fields left. */
    private fun fieldsLeft(n: Int) = rule.waitUntil(15_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == n }

    /**
     * Clicks the first matching button. When several forms show the same label, this is the
     * topmost open one.
     */
    private fun clickFirst(text: String) = rule.onAllNodesWithText(text).onFirst().performScrollTo().performClick()

    /** J36: Bybit key added, rechecked and removed; KuCoin keys and the MEXC key saved. */
    @Test
    fun apiKeysAreSavedRecheckedAndRemoved() {
        StandIn.newUser("keys")
        rule.setContent { PersonalDataScreen(PaddingValues(), onBack = {}) }
        await("СОХРАНИТЬ КЛЮЧ MEXC")

        // The first form uses fields 0 and 1, the key and the secret.
        type(0, "BYBITKEY01"); type(1, "BYBITSECRET01")
        clickFirst("ПРОВЕРИТЬ И СОХРАНИТЬ")
        await("Ключ Bybit сохранён и проверен.")
        // After the first form folds, 5 fields are left: the next form's three (key, secret,
        // passphrase) and the last form's two.
        fieldsLeft(5)

        type(0, "KUCOINKEY01"); type(1, "KUCOINSECRET01"); type(2, "pass")
        clickFirst("ПРОВЕРИТЬ И СОХРАНИТЬ")
        await("Ключ KuCoin сохранён и проверен.")
        // Three fewer, so only the last form's two fields remain, and they are indexes 0 and 1
        // again.
        fieldsLeft(2)

        type(0, "MEXCKEY001"); type(1, "MEXCSECRET01")
        rule.onNodeWithText("СОХРАНИТЬ КЛЮЧ MEXC").performScrollTo().performClick()
        await("Ключ MEXC сохранён ✓")

        // Rechecks the first saved key. Its buttons are disabled until the list is read again,
        // which is what the wait below is for.
        clickFirst("ПЕРЕПРОВЕРИТЬ")
        await("Ключ работает.")
        // The buttons come back once the exchanges list is reread after the check.
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("УБРАТЬ") and isEnabled()).fetchSemanticsNodes().size == 2 }
        clickFirst("УБРАТЬ")
        await("Ключ Bybit убран.")
    }
}
