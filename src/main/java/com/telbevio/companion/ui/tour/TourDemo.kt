package com.telbevio.companion.ui.tour

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telbevio.companion.data.api.NotificationItemDto
import com.telbevio.companion.data.api.SessionCardDto
import com.telbevio.companion.ui.chart.ChartData
import com.telbevio.companion.ui.chart.MarkerType
import com.telbevio.companion.ui.components.NeonBackground
import com.telbevio.companion.ui.screens.SessionCardView
import com.telbevio.companion.ui.screens.PairDetailUiState
import com.telbevio.companion.ui.theme.montserrat
import com.telbevio.companion.ui.theme.neonAmber
import com.telbevio.companion.ui.theme.orbitron
import com.telbevio.companion.ui.theme.textMuted

import java.time.Instant
import kotlin.math.sin

// ── Демо-данные обучения ──────────────────────────────────────
// Специально выдуманная пара для показа в обучении.
const val DEMO_SESSION = "tour-demo"

/**
 * The three BUY trades in demoTrades match openCycleBuysCount = 3.
 */
val DEMO_CARD = SessionCardDto(
    sessionId = DEMO_SESSION,
    symbol = "SOL/USDT", isPaired = true, experimentMode = true,
    experimentLabel = "Пример: бот торгует, в цикле 3 покупки",
    currentPrice = 151.82, realizedProfit = 18.64, totalValue = 512.40,
    totalValueChange24h = -1.12, totalValueChangePct24h = -1.94,
    openCycleBuysCount = 3, maxSafetyOrders = 4, nextBuyPrice = 150.31,
    takeProfitPrice = 153.90, buyFrozen = false, totalDeposit = 795600.0,
    fiatValue = 221.00, cryptoValue = 9.2, profitTotal = 0.41,
    profitInAsset = 18.64, freeCapital = 151.8, reserve = 140.00,
    avgBoughtPrice = 152.7, s1Started = false,
    whitelisted = true, accessPriceUsdt = 1380.0, dealActive = false,
)

/**
 * Builds a day of 5-minute prices ending at the current time. Every call gives a fresh series,
 * because it is tied to the clock.
 */
private fun demoChart(): ChartData {
    val now = System.currentTimeMillis()
    val n = 288 // ~сутки точек на 5-минутке
    val step = 5 * 60_000L
    // The first point sits 287 steps before now, so the last of the 288 points lands exactly on
    // now.
    val start = now - (n - 1) * step
    val price = (0 until n).map { i ->
        val x = i.toDouble() / n
        // Here x runs from 0 to just under 1, so the series starts at 154.0 and the linear term
        // pulls it down by up to about 3.2.
        154.0 + sin(x * 9) * 1.6 - 3.2 * x + sin(x * 57) * 0.35 // плавный дрейф вниз
    }
    // x маркера — смещение от начала ряда в мс
    fun mk(i: Int, type: MarkerType) = listOf((i * step).toDouble(), price[i], type.code.toDouble())
    val markers = listOf(
        mk(40, MarkerType.BUY), mk(70, MarkerType.SELL),
        mk(120, MarkerType.PSC_BUY), mk(140, MarkerType.PSC_SELL),
        mk(190, MarkerType.BUY), mk(225, MarkerType.BUY),
        mk(262, MarkerType.BUY_IMPROVED),
    )
    return ChartData.fromCompact(
        "SOL/USDT",
        start,
        List(n - 1) { step },
        price,
        markers,
        price.last(),
        now,
        mapOf("buy_level" to 150.31, "sell_level" to 153.90),
    )
}

private fun demoTrades(): List<NotificationItemDto> {
    val t0 = Instant.now()
    // Turns minutes ago into an ISO-8601 timestamp string.
    fun ago(m: Long) = t0.minusSeconds(60 * m).toString()
    // Trades are listed newest first, with ids descending. Volume is roughly quantity times price,
    // for example 0.27 * 150.95 ≈ 40.76.
    return listOf(
        NotificationItemDto(
            id = 3, type = "BUY", symbol = "SOL/USDT", title = "Покупка", message = "",
            createdAt = ago(18), botSent = true,
            side = "BUY", currency = "SOL",
            quantity = 0.27, price = 150.95, volume = 40.76,
        ),
        NotificationItemDto(
            id = 2, type = "BUY", symbol = "SOL/USDT", title = "Покупка", message = "",
            createdAt = ago(95), botSent = true,
            side = "BUY", currency = "SOL",
            quantity = 0.13, price = 152.61, volume = 19.84,
        ),
        NotificationItemDto(
            id = 1, type = "BUY", symbol = "SOL/USDT", title = "Покупка", message = "",
            createdAt = ago(240), botSent = true,
            side = "BUY", currency = "SOL",
            quantity = 0.06, price = 154.80, volume = 9.29,
        ),
        NotificationItemDto(
            id = 0, type = "SELL", symbol = "SOL/USDT", title = "Продажа", message = "",
            createdAt = ago(900), botSent = true,
            side = "SELL", currency = "SOL",
            quantity = 0.46, price = 155.40, volume = 71.48, profit = 0.42,
        ),
    )
}

/**
 * The card copy switches off experimentMode and swaps the label, so the pair screen shows a
 * stopped pair.
 */
fun demoPairState(): PairDetailUiState = PairDetailUiState(
    card = DEMO_CARD.copy(
        experimentMode = false,
        experimentLabel = "Пример: пара остановлена, цикл набран на 3 покупки",
    ),
    trades = demoTrades(),
    s1Loading = true,
    experimentSessionId = DEMO_SESSION,
    symbol = "SOL/USDT",
    chart = demoChart(),
    chartDays = 5,
)

@Composable
fun TourDemoDeckScreen(padding: PaddingValues, onOpen: () -> Unit) {
    NeonBackground {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp, vertical = 70.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(neonAmber.copy(alpha = 0.14f))
                        .border(1.dp, neonAmber.copy(alpha = 0.5f), RoundedCornerShape(8.dp))
                        .padding(horizontal = 10.dp, vertical = 4.dp)
                ) {
                    Text(
                        "ПРИМЕР",
                        color = neonAmber,
                        style = TextStyle(fontFamily = orbitron, fontSize = 10.sp, letterSpacing = 3.sp),
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
            Text(
                "Числа выдуманные — это только показ",
                color = textMuted,
                style = TextStyle(fontFamily = montserrat, fontSize = 11.sp),
            )
            Spacer(Modifier.height(16.dp))
            Box(
                Modifier
                    .widthIn(max = 440.dp)
                    .fillMaxWidth()
                    .tourTarget("card_whole")
            ) {
                SessionCardView(
                    DEMO_CARD,
                    onOpen,
                    true,
                    {},
                    false,
                    {},
                    {},
                    true,
                )
            }
        }
    }
}
