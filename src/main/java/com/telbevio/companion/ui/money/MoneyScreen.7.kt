package com.telbevio.companion.ui.money

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telbevio.companion.data.ApiResult
import com.telbevio.companion.data.api.MoneyDealsDto
import com.telbevio.companion.data.api.MoneyStateDto
import com.telbevio.companion.ui.components.rememberBotRepository
import com.telbevio.companion.ui.theme.montserrat
import com.telbevio.companion.ui.theme.neonRed
import com.telbevio.companion.ui.theme.orbitron
import com.telbevio.companion.ui.theme.shareTechMono
import com.telbevio.companion.ui.theme.textMuted
import com.telbevio.companion.ui.theme.textPrimary
import com.telbevio.companion.ui.theme.textSecondary
import com.telbevio.companion.util.localDayTime
import java.time.LocalDate
import java.util.Locale

@Composable
internal fun DealsPage(s: MoneyStateDto) {
    val repo = rememberBotRepository()
    // Taken once per composition, so the forward limit stays on the month the screen first opened
    // in, even if the calendar month changes while it is shown.
    val now = remember { LocalDate.now() }
    var ym by remember { mutableStateOf(now.year to now.monthValue) }
    var data by remember { mutableStateOf<MoneyDealsDto?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    var openDealIdx by remember { mutableStateOf<Int?>(null) }
    // Keyed on the month, so switching months cancels any load still running and a late reply for
    // the old month never lands. The reset keeps old deals hidden and stops the open index
    // pointing into the new list.
    LaunchedEffect(ym) {
        data = null; err = null; openDealIdx = null
        when (val r = repo.billingDeals(ym.first, ym.second)) {
            is ApiResult.Success -> data = r.data
            is ApiResult.Error -> err = r.message
        }
    }
    // Переключатель месяца. В будущее не листаем.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        MonthArrow("‹") {
            val (y, m) = ym
            // Wraps the year, e.g. month 1 of 2024 goes to month 12 of 2023.
            ym = if (m == 1) (y - 1) to 12 else y to (m - 1)
        }
        Text(monthWord("%02d.%d".format(ym.second, ym.first)), color = textPrimary,
            style = TextStyle(fontFamily = orbitron, fontSize = 13.sp, letterSpacing = 2.sp),
            modifier = Modifier.weight(1f), textAlign = TextAlign.Center)
        val isNow = ym.first == now.year && ym.second == now.monthValue
        // Disabled on the current month; the back arrow has no lower limit.
        MonthArrow("›", enabled = !isNow) {
            val (y, m) = ym
            // Wraps the year, e.g. month 12 of 2023 goes to month 1 of 2024.
            ym = if (m == 12) (y + 1) to 1 else y to (m + 1)
        }
    }
    Gap()
    // Copied to a local so the delegated state can be smart-cast below.
    val d = data
    when {
        // A delegated var cannot be smart-cast, hence the fallback.
        err != null -> Note(err ?: "", neonRed)
        d == null -> Quiet("Загружаю…")
        else -> {
            GlassCard {
                MoneyLine("Итого за месяц", signedProfit(d.profit) + " USDT",
                    color = signColor(d.profit))
                MoneyLine("Сделок", "${d.count}", bold = false)
                Hairline()
                MoneyLine("Доля сервиса, ${s.fee_rate_pct}%",
                    "${money(d.fee)} USDT")
                Gap(4)
                Text("Сложи сам — должно сойтись. Это и есть число, с которого считается доля.",
                    color = textMuted,
                    style = TextStyle(fontFamily = montserrat, fontSize = 10.sp, lineHeight = 15.sp))
            }
            Gap()
            if (d.deals.isEmpty()) Quiet("В этом месяце закрытых сделок нет")
            else {
                GlassCard {
                    d.deals.forEachIndexed { i, x ->
                        // Нажатие раскрывает или сворачивает подробности сделки.
                        Column(Modifier.fillMaxWidth()
                            .clickable { openDealIdx = if (openDealIdx == i) null else i }
                            .padding(vertical = 9.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(localDayTime(x.closed_at), color = textMuted,
                                    style = TextStyle(fontFamily = shareTechMono, fontSize = 12.sp))
                                Spacer(Modifier.width(12.dp))
                                // PSC-сделки помечаются.
                                val label = x.pair + if (x.kind == "psc") "  · PSC" else ""
                                Text(label, color = textSecondary,
                                    style = TextStyle(fontFamily = montserrat, fontSize = 13.sp),
                                    modifier = Modifier.weight(1f))
                                Text(signedProfit(x.net_usdt), color = signColor(x.net_usdt),
                                    style = TextStyle(fontFamily = shareTechMono, fontSize = 14.sp))
                            }
                            // One index is stored, so at most one deal is open at a time.
                            if (openDealIdx == i) {
                                Gap(6)
                                // Количество и цена продажи — только те поля, что пришли.
                                val qtyStr = x.amount?.let { "Количество: ${"%.6f".format(Locale.US, it)}" }
                                val priceStr = x.price?.let { "Цена продажи: ${"%.6f".format(Locale.US, it)}" }
                                // With both fields null this is empty and the expanded area shows
                                // no text.
                                val detail = listOfNotNull(qtyStr, priceStr).joinToString("\n")
                                Text(detail, color = textMuted,
                                    style = TextStyle(fontFamily = shareTechMono, fontSize = 11.sp, lineHeight = 16.sp))
                            }
                        }
                        // Separators go between rows, none after the last.
                        if (i < d.deals.lastIndex) Hairline()
                    }
                }
                Gap(8)
                Text("Показываем два знака, считаем с пятью. Нажми на сделку — увидишь точно.",
                    color = textMuted, style = TextStyle(fontFamily = montserrat, fontSize = 10.sp))
            }
        }
    }
}
