/*
 * Draws the money screen's frame: a scrollable column, centred and capped at 440 dp, with a back
 * link, a title picked from the current Page, and then an error note, a loading line or the page
 * body. The caller owns navigation. This code only reads page and reports changes through setPage
 * and onBack, so content switches only when the caller passes a new page. Loading also happens
 * outside, and reload is handed down only to the main and top-up pages.
 */
package com.telbevio.companion.ui.money

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telbevio.companion.data.api.MoneyStateDto
import com.telbevio.companion.ui.theme.Montserrat
import com.telbevio.companion.ui.theme.NeonCyan
import com.telbevio.companion.ui.theme.NeonRed

@Composable
internal fun MoneyScreenContent(
    padding: PaddingValues,
    onBack: () -> Unit,
    isAdmin: Boolean,
    reload: () -> Unit,
    page: Page,
    setPage: (Page) -> Unit,
    money: MoneyStateDto?,
    error: String?,
) {
        // The outer padding sits before verticalScroll, so the caller's insets stay fixed. The
        // inner 22/24 dp padding is inside the scrolled content and moves with it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 22.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Column(
                modifier = Modifier.widthIn(max = 440.dp).fillMaxWidth(),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    "←  Назад",
                    modifier = Modifier.clickable {
                        // From any sub-page, back returns to MAIN. Only from MAIN does it leave
                        // the screen through onBack.
                        if (page == Page.MAIN) onBack() else setPage(Page.MAIN)
                    }.padding(vertical = 4.dp),
                    color = NeonCyan,
                    style = TextStyle(fontFamily = Montserrat, fontSize = 14.sp),
                )
                Gap(18)
                val title = when (page) {
                    Page.MAIN -> "МОЙ СЧЁТ"
                    Page.TOPUP -> "ПОПОЛНЕНИЕ"
                    Page.DEALS -> "МОИ СДЕЛКИ"
                    Page.MOVES -> "ДВИЖЕНИЯ"
                    Page.ADMIN -> "ДЕНЬГИ · ВСЕ"
                    Page.REPORT -> "ОТЧЁТ"
                }
                ScreenTitle(title)
                Gap(22)

                // The error shows only while no money data exists. If an earlier load succeeded, a
                // later error leaves the old data on screen.
                if (error != null && money == null) {
                    Note(error, NeonRed, "Не загрузилось")
                } else if (money == null) {
                    Quiet("Загружаю…")
                } else {
                    // isAdmin reaches only MainPage. The MOVES, ADMIN and REPORT pages get no
                    // arguments from here.
                    when (page) {
                        Page.MAIN -> MainPage(money, isAdmin, setPage, reload)
                        Page.TOPUP -> TopupPage(money, reload)
                        Page.DEALS -> DealsPage(money)
                        Page.MOVES -> MovesPage()
                        Page.ADMIN -> AdminMoneyPage()
                        Page.REPORT -> ReportPage()
                    }
                }
                Gap(40)
            }
        }
    }
