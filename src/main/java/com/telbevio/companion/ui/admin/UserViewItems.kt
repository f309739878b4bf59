package com.telbevio.companion.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telbevio.companion.data.api.SessionCardDto
import com.telbevio.companion.ui.chart.ChartData
import com.telbevio.companion.ui.chart.PriceChart
import com.telbevio.companion.ui.screens.SessionCardView
import com.telbevio.companion.ui.settings.SettingGroup
import com.telbevio.companion.ui.theme.montserrat
import com.telbevio.companion.ui.theme.neonCyan
import com.telbevio.companion.ui.theme.orbitron
import com.telbevio.companion.ui.theme.textMuted

/** Карточка пары чужого аккаунта — та же, что на главной, без переключателей. */
@Composable
fun SessionCardItem(card: SessionCardDto, onClick: () -> Unit) {
    Box(Modifier.fillMaxWidth().padding(bottom = 12.dp)) {
        SessionCardView(
            card = card,
            onOpen = onClick,
            notifyOn = null,
            onNotifyToggle = {},
            restartArmed = card.restart_armed,
            onRestartBadge = {},
            onFindRestartControl = {},
        )
    }
}

/** График пары; пока его нет — подпись вместо него. */
@Composable
fun PairChartItem(card: SessionCardDto, chart: ChartData?, chartNote: String?) {
    Column(Modifier.fillMaxWidth().padding(bottom = 16.dp)) {
        SectionTitle("ГРАФИК")
        if (chart != null && !chart.isEmpty) {
            PriceChart(
                data = chart,
                height = 240.dp,
                showFirstBuyLine = card.trade_pnl_usdt != null || card.drop_from_first_buy_pct != null,
            )
        } else {
            Box(
                Modifier.fillMaxWidth().height(120.dp).clip(RoundedCornerShape(10.dp)).background(Color(0x12FFFFFF)),
                contentAlignment = Alignment.Center,
            ) {
                Text(chartNote ?: "загрузка графика…", color = textMuted,
                    style = TextStyle(fontFamily = montserrat, fontSize = 12.sp))
            }
        }
    }
}

/** Настроек нет: бот их ещё не присылал. */
@Composable
fun SettingsEmptyNotice() {
    Text(
        "Настройки этой пары ещё не приходили от бота.",
        modifier = Modifier.padding(vertical = 8.dp),
        color = textMuted,
        style = TextStyle(fontFamily = montserrat, fontSize = 12.sp),
    )
}

@Composable
fun SettingGroupHeader(group: SettingGroup) {
    Column(Modifier.fillMaxWidth().padding(top = 14.dp, bottom = 4.dp)) {
        SectionTitle(group.title.uppercase())
        if (group.subtitle.isNotBlank()) {
            Text(group.subtitle, color = textMuted, style = TextStyle(fontFamily = montserrat, fontSize = 11.sp))
        }
    }
}

@Composable
fun OtherSettingsHeader() {
    Column(Modifier.fillMaxWidth().padding(top = 14.dp, bottom = 4.dp)) {
        SectionTitle("ПРОЧИЕ НАСТРОЙКИ")
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(text, color = neonCyan, style = TextStyle(fontFamily = orbitron, fontSize = 11.sp, letterSpacing = 2.sp))
    Spacer(Modifier.height(6.dp))
}
