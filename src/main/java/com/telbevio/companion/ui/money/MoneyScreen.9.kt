package com.telbevio.companion.ui.money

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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telbevio.companion.data.ApiResult
import com.telbevio.companion.data.api.MoneyMovementDto
import com.telbevio.companion.ui.components.rememberBotRepository
import com.telbevio.companion.ui.theme.montserrat
import com.telbevio.companion.ui.theme.neonRed
import com.telbevio.companion.ui.theme.shareTechMono
import com.telbevio.companion.ui.theme.textMuted
import com.telbevio.companion.ui.theme.textPrimary
import com.telbevio.companion.util.localDayTime

// Movements page: loads the billing movement list once, then shows either an error
// note, a loading or empty message, or a glass card listing each movement with a
// separator between rows.
@Composable
private fun MovesPage() {
    val repo = rememberBotRepository()
    // Null means "not loaded yet", so the loading message is kept apart from an empty list.
    var rows by remember { mutableStateOf<List<MoneyMovementDto>?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so the fetch runs once when the page enters composition and is never retried
    // here.
    LaunchedEffect(Unit) {
        when (val r = repo.billingMovements()) {
            is ApiResult.Success -> rows = r.data
            is ApiResult.Error -> err = r.message
        }
    }
    // Copied into a local val because a delegated state property cannot be smart-cast; the
    // branches below rely on list being non-null once the null case has passed.
    val list = rows
    when {
        // An error wins over any rows. The elvis is needed for the same smart-cast reason, though
        // err is non-null in this branch.
        err != null -> Note(err ?: "", neonRed)
        list == null -> Quiet("Загружаю…")
        list.isEmpty() -> Quiet("Движений по счёту пока не было")
        else -> GlassCard {
            list.forEachIndexed { i, m ->
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The weighted column takes the leftover width, so the amount column keeps its
                    // natural width at the right edge.
                    Column(Modifier.weight(1f)) {
                        Text(
                            kindWord(m.kind),
                            color = textPrimary,
                            style = TextStyle(fontSize = 13.sp, fontFamily = montserrat),
                        )
                        // A null or blank reason adds no line.
                        if (!m.reason.isNullOrBlank()) {
                            Text(
                                m.reason,
                                color = textMuted,
                                style = TextStyle(
                                    fontSize = 11.sp,
                                    fontFamily = montserrat,
                                    lineHeight = 15.sp,
                                ),
                            )
                        }
                        Text(
                            localDayTime(m.created_at),
                            color = textMuted,
                            style = TextStyle(fontSize = 11.sp, fontFamily = shareTechMono),
                        )
                    }
                    Spacer(Modifier.width(12.dp))
                    Column(horizontalAlignment = Alignment.End) {
                        Text(
                            signedMoney(m.amount_usdt),
                            color = signColor(m.amount_usdt),
                            style = TextStyle(fontSize = 15.sp, fontFamily = shareTechMono),
                        )
                        if (m.balance_after != null) {
                            Text(
                                "остаток " + money(m.balance_after),
                                color = textMuted,
                                style = TextStyle(fontSize = 10.sp, fontFamily = shareTechMono),
                            )
                        }
                    }
                }
                // The separator goes only between rows, never after the last one.
                if (i < list.lastIndex) Hairline()
            }
        }
    }
}
