package com.telbevio.companion.ui.modeling

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telbevio.companion.data.api.ModelingResult
import com.telbevio.companion.ui.theme.TextMuted
import com.telbevio.companion.ui.theme.TextSecondary

// Lays out the labelled figures of a modeling result and its time range.
// The coin balance is shown as is; the other figures go through modelingNumber.
@Composable
private fun ResultDetails(r: ModelingResult) {
    // Rows appear in list order, and the label strings double as keys for the formatting check
    // below.
    val rows = listOf(
        "Прибыль полностью закрытых циклов" to r.closed_cycle_profit,
        "Прибыль всех исполненных продаж" to r.realized,
        "Оценка открытых монет" to r.remaining_value,
        "Результат открытой позиции" to r.unrealized,
        "Общий результат" to r.total,
        "Комиссии (оценка USDT)" to r.fees,
        "Остаток денег" to r.cash,
        "Остаток монет" to r.coins,
        "Касса стратегии" to r.strategy_cash,
        "Максимальная просадка, %" to r.drawdown_pct,
    )
    // The coin row is picked out by comparing its label text, so changing that label in rows
    // without changing it here sends the coin balance through modelingNumber too.
    rows.forEach { (label, value) -> Text("$label: ${if (label == "Остаток монет") value else modelingNumber(value)}", color = TextSecondary, fontSize = 12.sp, modifier = Modifier.padding(vertical = 3.dp)) }
    Text("${modelingTime(r.start)} — ${modelingTime(r.end)}", color = TextMuted, fontSize = 10.sp)
    Text("Расчётная оценка. Открытая позиция оценена по последней цене.", color = TextSecondary, fontSize = 11.sp)
}
