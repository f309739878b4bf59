/*
 * Builds a made-up trading pair for the guided tour and shows its card. demoChart makes a day of
 * five-minute prices with trade markers, and demoTrades makes four trade notifications timed back
 * from the current moment. demoPairState puts both, plus a stopped copy of DEMO_CARD, into a
 * PairDetailUiState. TourDemoDeckScreen draws DEMO_CARD itself under a sample badge and marks it
 * as the tour target "card_whole". Prices and amounts are fixed, while every timestamp is taken
 * from the clock at call time.
 */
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
 * The three buy trades in demoTrades match cycle_buys = 3.
 */
val DEMO_CARD = SessionCardDto(
    session_id = DEMO_SESSION,
    pair = "SOL/USDT", online = true, started = true,
    status = "Пример: бот торгует, в цикле 3 покупки",
    last_price = 151.82, earned_usdt = 18.64, balance_usdt = 512.40,
    pnl_usdt = 17.52, drop_from_first_buy_pct = 1.94,
    cycle_buys = 3, next_buy_price = 150.31,
    sell_price = 153.90, interval_active = false, worked_seconds = 795600.0,
    worked_hours = 221.0, worked_days = 9.2, pair_day_pct = 0.41,
    trade_pnl_usdt = 18.64, psc_arm_price = 151.8, psc_arm_left_sec = 8400.0,
    avg_buy_price = 152.7, psc_active = false,
)

/**
 * Makes 288 points spaced 300,000 ms apart, so the series covers 287 gaps and its last point falls
 * exactly at now. The first point has x = 0, where both sine terms are zero, so the price is
 * exactly 154.0. The -3.2 * x term then pulls the series down by almost 3.2 across the day.
 */
private fun demoChart(): ChartData {
    val now = System.currentTimeMillis()
    val n = 288 // ~сутки точек на 5-минутке
    val step = 5 * 60_000L
    // Subtracting (n - 1) steps rather than n is what makes the final sample land on now instead
    // of one step later.
    val start = now - (n - 1) * step
    val price = (0 until n).map { i ->
        val x = i.toDouble() / n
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
    // The gap list has n - 1 entries, one per pair of neighbouring points, and each entry is step.
    // The two levels repeat DEMO_CARD's next_buy_price and sell_price, so the chart lines match
    // the card figures.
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

/**
 * ago(m) moves back m minutes and formats the result with Instant.toString, which gives ISO-8601
 * UTC text. The sell is 900 minutes, or 15 hours, old. All four items have read = true.
 */
private fun demoTrades(): List<NotificationItemDto> {
    // Capturing one instant keeps the four offsets consistent with each other, even if the clock
    // ticks while the list is built.
    val t0 = Instant.now()
    fun ago(m: Long) = t0.minusSeconds(60 * m).toString()
    // Trades are listed newest first, with ids descending. amount_usdt is roughly amount_coin times price,
    // for example 0.27 * 150.95 ≈ 40.76.
    return listOf(
        NotificationItemDto(
            id = 3, event_type = "buy", pair = "SOL/USDT", title = "Покупка", body = "",
            timestamp = ago(18), read = true,
            side = "buy", coin = "SOL",
            amount_coin = 0.27, price = 150.95, amount_usdt = 40.76,
        ),
        NotificationItemDto(
            id = 2, event_type = "buy", pair = "SOL/USDT", title = "Покупка", body = "",
            timestamp = ago(95), read = true,
            side = "buy", coin = "SOL",
            amount_coin = 0.13, price = 152.61, amount_usdt = 19.84,
        ),
        NotificationItemDto(
            id = 1, event_type = "buy", pair = "SOL/USDT", title = "Покупка", body = "",
            timestamp = ago(240), read = true,
            side = "buy", coin = "SOL",
            amount_coin = 0.06, price = 154.80, amount_usdt = 9.29,
        ),
        NotificationItemDto(
            id = 0, event_type = "sell", pair = "SOL/USDT", title = "Продажа", body = "",
            timestamp = ago(900), read = true,
            side = "sell", coin = "SOL",
            amount_coin = 0.46, price = 155.40, amount_usdt = 71.48, profit_usdt = 0.42,
        ),
    )
}

/**
 * The card copy switches off started and swaps the status, so the pair screen shows a
 * stopped pair.
 */
fun demoPairState(): PairDetailUiState = PairDetailUiState(
    card = DEMO_CARD.copy(
        started = false,
        status = "Пример: пара остановлена, цикл набран на 3 покупки",
    ),
    trades = demoTrades(),
    firstLoadDone = true,
    sessionId = DEMO_SESSION,
    pairHint = "SOL/USDT",
    chart = demoChart(),
    chartIntervalSec = 300,
)

/**
 * Unlike demoPairState, this screen shows DEMO_CARD unchanged, with started = true. onOpen is
 * passed on to the card.
 */
@Composable
fun TourDemoDeckScreen(padding: PaddingValues, onOpen: () -> Unit) {
    NeonBackground {
        // The outer padding is applied before verticalScroll, so it stays fixed. The 18/70 dp
        // padding comes after it, so that space scrolls along with the content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp, vertical = 70.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The Row holds only the badge box, centred vertically.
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
            // widthIn(max = 440.dp) comes before fillMaxWidth, so the card fills the width on
            // narrow screens but stops at 440 dp on wide ones. The tourTarget key is set on this
            // wrapping Box, so it covers the whole card.
            Box(
                Modifier
                    .widthIn(max = 440.dp)
                    .fillMaxWidth()
                    .tourTarget("card_whole")
            ) {
                // Apart from DEMO_CARD and onOpen, the callback arguments are empty lambdas, so
                // those actions do nothing on this screen.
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
