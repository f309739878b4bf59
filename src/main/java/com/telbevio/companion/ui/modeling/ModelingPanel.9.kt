package com.telbevio.companion.ui.modeling

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telbevio.companion.data.api.ModelingResult
import com.telbevio.companion.ui.chart.ExecutionValue
import com.telbevio.companion.ui.chart.tradeLocalTime
import com.telbevio.companion.ui.chart.tradeNumber
import com.telbevio.companion.ui.theme.neonBg
import com.telbevio.companion.ui.theme.neonCyan
import com.telbevio.companion.ui.theme.textMuted
import java.time.Instant

@Composable
fun PositionDetailsDialog(
    factual: FactualComparison?,
    model: ModelingResult?,
    pair: String,
    onDismiss: () -> Unit
) {
    ModelingDialog(title = "Открытая позиция", onDismiss = onDismiss) {
        val coins = model?.coins?.toDoubleOrNull()
        // Model figures take precedence, and factual ones fill in only where the model value is
        // absent or not numeric.
        val value = model?.remaining_value?.toDoubleOrNull() ?: factual?.positionValue
        val unrealized = model?.unrealized?.toDoubleOrNull() ?: factual?.floating?.toDoubleOrNull()
        // This keeps the base asset only, so "BTC/USDT" becomes "BTC" and any "@" suffix is
        // dropped.
        val symbol = pair.substringBefore('/').substringBefore('@')
        if (model != null) {
            Text("Расчётная позиция", color = neonCyan, fontSize = 11.sp)
        }
        Column(
            Modifier
                .fillMaxWidth()
                .background(neonBg.copy(alpha = .6f), RoundedCornerShape(16.dp))
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            coins?.let { ExecutionValue("Монеты", "${tradeNumber(it)} $symbol") }
            // Buy counts come only from factual data. Parallel-cycle buys are hidden when there
            // are none.
            if (model == null) {
                factual?.openBuys?.let { ExecutionValue("Покупок в основном цикле", it.toString()) }
                factual?.parallelBuys?.takeIf { it > 0 }?.let { ExecutionValue("В дополнительном цикле", it.toString()) }
            }
            // Average entry price: position value minus unrealized result, per coin
            val averagePrice = if (model != null && coins != null && coins > 0.0) {
                (value!! - unrealized!!) / coins
            } else {
                // The factual average is used when there is no model, or when it reports no
                // positive coin count.
                factual?.averagePrice
            }
            averagePrice?.let {
                ExecutionValue(
                    if (model == null) "Средняя цена основного цикла" else "Средняя цена",
                    "${tradeNumber(it)} USDT"
                )
            }
            (model?.last_price?.toDoubleOrNull() ?: factual?.currentPrice)?.let {
                ExecutionValue("Цена оценки", "${tradeNumber(it)} USDT")
            }
            ExecutionValue("Оценка позиции", "${tradeNumber(value)} USDT")
            // A plus sign is added only for a strictly positive result, so zero shows unsigned.
            // The colour flag is null when the result is unknown.
            ExecutionValue("Результат позиции", "${if ((unrealized ?: 0.0) > 0) "+" else ""}${tradeNumber(unrealized)} USDT", unrealized?.let { it >= 0 })
        }
        (if (model != null) model.end else factual?.updatedAt?.let { value -> runCatching { Instant.parse(value).toEpochMilli() }.getOrNull() })
            ?.let { Text(tradeLocalTime(it), color = textMuted, fontSize = 10.sp) }
        Text("Позиция ещё открыта. Результат меняется до продажи.", color = textMuted, fontSize = 11.sp)
    }
}
