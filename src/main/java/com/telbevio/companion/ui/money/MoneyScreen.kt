package com.telbevio.companion.ui.money

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.telbevio.companion.data.ApiResult
import com.telbevio.companion.data.api.MoneyStateDto
import com.telbevio.companion.ui.components.NeonBackground
import com.telbevio.companion.ui.components.rememberBotRepository

/**
 * Both helpers use this key and file name, so renaming either loses the stored acceptance.
 */
private const val KEY_NO_RETURN = "no_return_accepted"
private const val PREFS = "billing"

// ── Локальный флаг «я принял условие без возврата» ───────────────────────────
//
// Сохраняется в SharedPreferences — следующий запуск не будет спрашивать повторно.
private fun noReturnAccepted(ctx: Context): Boolean =
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getBoolean(KEY_NO_RETURN, false)

/**
 * apply() writes in the background. The flag is only ever set to true here.
 */
private fun acceptNoReturn(ctx: Context) {
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit().putBoolean(KEY_NO_RETURN, true).apply()
}

@Composable
fun MoneyScreen(
    padding: PaddingValues,
    isAdmin: Boolean,
    onBack: () -> Unit,
) {
    val repo = rememberBotRepository()
    val scope = rememberCoroutineScope()

    var page by remember { mutableStateOf(Page.MAIN) }
    // Stays null until the first successful load and never returns to null after that.
    var money by remember { mutableStateOf<MoneyStateDto?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var reloadTick by remember { mutableIntStateOf(0) }

    // Changing reloadTick cancels any fetch still running and starts a new one. A failed reload
    // keeps the last loaded state, so an error shows only before the first success.
    LaunchedEffect(reloadTick) {
        when (val r = repo.billing()) {
            is ApiResult.Success -> {
                money = r.data
                error = null
            }
            is ApiResult.Error -> {
                // Keep showing the last loaded state instead of an error.
                if (money == null) error = r.message
            }
        }
    }
    // Each call bumps the counter to a new key, so the effect reruns even when nothing else
    // changed.
    val reload: () -> Unit = { reloadTick += 1 }

    // Кнопка «Назад» internal-страниц возвращает на главную биллинга.
    BackHandler(enabled = page != Page.MAIN) { page = Page.MAIN }
    NeonBackground(showGrid = false) {
        SelectionContainer {
            MoneyScreenContent(
                padding = padding,
                onBack = onBack,
                isAdmin = isAdmin,
                reload = reload,
                pageState = page,
                setPage = { page = it },
                money = money,
                error = error,
            )
        }
    }
}
