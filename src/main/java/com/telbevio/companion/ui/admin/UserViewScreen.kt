/*
 * Read-only admin view of another account's trading pairs. UserViewScreen loads that login's
 * session cards and portfolio once per login and shows an error, a loading note, an empty note or
 * the card list. Picking a card stores it in openCard, and the screen then draws PairView in place
 * of the list. PairView loads the pair's chart and settings per session_id and lists the settings
 * by SETTING_GROUPS, formatted through humanValue, with keys outside every group listed
 * afterwards. PortfolioSummary and PortfolioHead render balance and realized profit from the
 * portfolio summary.
 */
package com.telbevio.companion.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telbevio.companion.data.api.PortfolioDto
import com.telbevio.companion.data.api.PortfolioSummaryDto
import com.telbevio.companion.data.api.SessionCardDto
import com.telbevio.companion.ui.chart.ChartData
import com.telbevio.companion.ui.components.NeonBackground
import com.telbevio.companion.ui.money.plusProfit
import com.telbevio.companion.ui.settings.FieldKind
import com.telbevio.companion.ui.settings.SETTING_GROUPS
import com.telbevio.companion.ui.settings.SettingField
import com.telbevio.companion.ui.theme.montserrat
import com.telbevio.companion.ui.theme.neonAmber
import com.telbevio.companion.ui.theme.neonCyan
import com.telbevio.companion.ui.theme.neonRed
import com.telbevio.companion.ui.theme.orbitron
import com.telbevio.companion.ui.theme.shareTechMono
import com.telbevio.companion.ui.theme.textMuted
import com.telbevio.companion.ui.theme.textPrimary
import com.telbevio.companion.ui.theme.textSecondary

/**
 * Пары чужого пользователя: список, затем по выбранной паре — график и настройки.
 * Только просмотр.
 */
@Composable
fun UserViewScreen(login: String, onBack: () -> Unit) {
    val ctx = LocalContext.current
    var cards by remember { mutableStateOf<List<SessionCardDto>>(emptyList()) }
    var err by remember { mutableStateOf<String?>(null) }
    var loaded by remember { mutableStateOf(false) }
    // Null means the list is shown; a non-null card replaces the whole list with PairView for that
    // card.
    var openCard by remember { mutableStateOf<SessionCardDto?>(null) }
    // портфель чужого аккаунта; при ошибке — null
    var portfolio by remember(login) { mutableStateOf<PortfolioDto?>(null) }

    // Re-runs whenever login changes. Sessions are fetched first, and if they fail, err is set and
    // the portfolio is not requested. A portfolio failure alone is swallowed to null, so the list
    // still appears. loaded becomes true on both paths.
    LaunchedEffect(login) {
        try {
            // The cast sits inside the try, so if the application object is not TelbeVioApp, the
            // ClassCastException is reported through err like a network failure.
            val app = ctx.applicationContext as com.telbevio.companion.TelbeVioApp
            cards = app.api.adminSessions(login)
            portfolio = runCatching { app.api.adminPortfolio(login) }.getOrNull()
            err = null
        } catch (e: Exception) {
            // The message is cut to 70 characters. When e.message is null, the concatenation
            // appends the text "null".
            err = "Не удалось получить данные: " + e.message?.take(70)
        }
        loaded = true
    }

    // Copies the delegated state into a local val so the null check smart-casts for the PairView
    // call.
    val opened = openCard
    if (opened != null) {
        NeonBackground {
            PairView(login = login, card = opened, onBack = { openCard = null })
        }
        // Returns early so the pair view replaces the list entirely. Going back clears openCard and
        // shows the list again.
        return
    }

    NeonBackground {
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
            Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "←",
                    modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable { onBack() }
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    color = neonCyan,
                    style = TextStyle(fontFamily = montserrat, fontSize = 18.sp),
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    login,
                    color = textPrimary,
                    style = TextStyle(
                        fontFamily = orbitron, fontSize = 13.sp,
                        letterSpacing = 1.5.sp,
                    ),
                )
            }
            // баннер просмотра
            Box(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp).clip(RoundedCornerShape(10.dp))
                    .background(neonAmber.copy(alpha = 0.14f)).padding(horizontal = 12.dp, vertical = 9.dp)
            ) {
                Text(
                    "Смотришь чужой аккаунт · только просмотр, управление недоступно",
                    color = neonAmber,
                    style = TextStyle(fontFamily = montserrat, fontSize = 11.sp, lineHeight = 15.sp),
                )
            }
            Spacer(Modifier.height(14.dp))

            // Branch order matters. err is tested before loaded because both are set after a
            // failure. cards.isEmpty() is reached only once loaded is true, so the initial empty
            // list shows "Загружаю…" rather than the no-pairs message.
            when {
                err != null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(err!!, modifier = Modifier.padding(24.dp), color = neonRed,
                        style = TextStyle(fontFamily = montserrat, fontSize = 13.sp))
                }
                !loaded -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("Загружаю…", color = textMuted,
                        style = TextStyle(fontFamily = montserrat, fontSize = 13.sp))
                }
                cards.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("У этого человека нет ни одной пары.", modifier = Modifier.padding(24.dp),
                        color = textMuted, style = TextStyle(fontFamily = montserrat, fontSize = 13.sp))
                }
                else -> SelectionContainer {
                    // Setting openCard here triggers the early-return path on the next
                    // recomposition.
                    SessionsContent(portfolio, cards) { openCard = it }
                }
            }
        }
    }
}

/**
 * Просмотр пары: её график и настройки, сгруппированные по SETTING_GROUPS;
 * ключи вне групп — отдельным списком. Только чтение.
 */
@Composable
private fun PairView(login: String, card: SessionCardDto, onBack: () -> Unit) {
    val ctx = LocalContext.current
    // All three states are keyed by session_id, so opening a different pair starts from no chart,
    // no settings and no note.
    var chart by remember(card.session_id) { mutableStateOf<ChartData?>(null) }
    var settings by remember(card.session_id) { mutableStateOf<Map<String, String>>(emptyMap()) }
    var chartNote by remember(card.session_id) { mutableStateOf<String?>(null) }

    // Chart and settings are loaded in separate try blocks, so a chart failure still lets settings
    // load, and a settings failure leaves the map empty.
    LaunchedEffect(card.session_id) {
        val app = ctx.applicationContext as com.telbevio.companion.TelbeVioApp
        try {
            val c = app.api.adminChart(login, card.session_id)
            val ch = c.chart
            // The pair name comes from the chart response, then from the card, then falls back to
            // an empty string.
            chart = ChartData.fromCompact(
                pair = c.pair ?: card.pair ?: "",
                t0 = ch.t0, deltas = ch.dt, prices = ch.p, rawMarkers = ch.m,
                lastPrice = ch.last_price, generatedAt = ch.generated_at, levels = ch.lv,
                block = ch.blk,
            )
        } catch (_: Exception) {
            chartNote = "График ещё не приходил от бота"  // без графика — только подпись
        }
        try {
            val s = app.api.adminSettings(login, card.session_id)
            // Each config value is stringified and every leading and trailing double quote is
            // stripped. A value whose string form is "abc" with quotes becomes abc, while unquoted
            // numbers pass through unchanged.
            settings = s.config.mapValues { it.value.toString().trim('"') }
        } catch (_: Exception) { /* оставим пусто */ }
    }

    Column(modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "←",
                modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable { onBack() }
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                color = neonCyan,
                style = TextStyle(fontFamily = montserrat, fontSize = 18.sp),
            )
            Spacer(Modifier.width(6.dp))
            // When the card has no pair, the title shows "—" before the login.
            Text(
                text = (card.pair ?: "—") + " · " + login,
                color = textPrimary,
                style = TextStyle(fontFamily = orbitron, fontSize = 12.sp, letterSpacing = 1.sp),
            )
        }

        // разрешаем выделение и копирование
        SelectionContainer {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
                contentPadding = PaddingValues(bottom = 24.dp),
            ) {
                // ── ГРАФИК ──
                item { PairChartItem(card = card, chart = chart, chartNote = chartNote) }

                // ── НАСТРОЙКИ ──
                if (settings.isEmpty()) item { SettingsEmptyNotice() }
                // rendered collects every key named by any group, even keys this pair lacks. The
                // unknown list below is therefore exactly the settings keys that no group
                // mentions, sorted alphabetically.
                val rendered = mutableSetOf<String>()
                SETTING_GROUPS.forEach { group ->
                    val fields = group.fields.filter { it.key in settings }
                    rendered += group.fields.map { it.key }
                    if (fields.isNotEmpty()) {
                        item { SettingGroupHeader(group) }
                        // Fields keep their order within the group. Each row's value goes through
                        // humanValue, unlike the unknown keys, which are shown raw.
                        items(fields.size) { idx ->
                            val f = fields[idx]
                            val raw = settings[f.key].orEmpty()
                            SettingLine(label = f.label, value = humanValue(f, raw))
                        }
                    }
                }
                // ── неизвестные ключи — как есть ──
                val unknown = settings.keys.filter { it !in rendered }.sorted()
                if (unknown.isNotEmpty()) {
                    item { OtherSettingsHeader() }
                    items(unknown.size) { idx ->
                        val k = unknown[idx]
                        // Values here are shown exactly as stored after quote stripping, with no
                        // toggle or unit formatting.
                        SettingLine(label = k, value = settings[k].orEmpty())
                    }
                }
            }
        }
    }
}

/**
 * The label takes all remaining width through weight(1f), so a long label wraps while the value
 * keeps its natural width on the right.
 */
@Composable
private fun SettingLine(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(
            label, modifier = Modifier.weight(1f), color = textSecondary,
            style = TextStyle(fontFamily = montserrat, fontSize = 12.sp),
        )
        Spacer(Modifier.width(10.dp))
        Text(value, color = textPrimary, style = TextStyle(fontFamily = shareTechMono, fontSize = 13.sp))
    }
}

/** TOGGLE "0"/"1"/"true"/"false" → Вкл/Выкл; числа — с единицей. Не переписываем значения. */
private fun humanValue(f: SettingField, raw: String): String {
    // Toggle matching ignores case, so "TRUE" gives "Вкл". Any other text, such as "2", is
    // returned unchanged.
    if (f.kind == FieldKind.TOGGLE) {
        return when (raw.lowercase()) {
            "1", "true" -> "Вкл"
            "0", "false" -> "Выкл"
            else -> raw
        }
    }
    // Non-toggle values are parsed as Double. Text that fails to parse is shown as is and never
    // gets a unit.
    val n = raw.toDoubleOrNull()
    val body = when {
        n == null -> raw
        // INTEGER fields truncate toward zero: "3.9" becomes "3" and "-3.9" becomes "-3".
        f.kind == FieldKind.INTEGER -> n.toLong().toString()
        else -> java.math.BigDecimal.valueOf(n).stripTrailingZeros().toPlainString()
    }
    // For other numeric fields, BigDecimal drops trailing zeros without scientific notation:
    // "2.50" gives "2.5" and "1e3" gives "1000". The unit is appended with a space only for parsed
    // numbers, so "5" with unit "%" gives "5 %".
    return if (f.unit.isNotBlank() && n != null) "$body ${f.unit}" else body
}

/** Портфель чужого аккаунта над списком пар. */
@Composable
fun PortfolioSummary(p: PortfolioDto) {
    // When the summary is null, PortfolioHead draws nothing and only the column's bottom padding
    // remains.
    Column(Modifier.padding(bottom = 12.dp)) { PortfolioHead(p.summary) }
}

/** Вехи портфеля чужого аккаунта: общий баланс и прибыль со сделок. */
@Composable
private fun PortfolioHead(s: PortfolioSummaryDto?) {
    if (s == null) return
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // A missing balance or profit shows "—". fmtUsd rounds half up to cents and prints the
        // Double as is, so 1000.0 shows as "1000.0 USDT" and 973.5 as "973.5 USDT". Values of 10^7
        // or more come out in E notation.
        listOf(
            "Баланс всего" to (s.total_balance_usdt?.let { fmtUsd(it) } ?: "—"),
            "Прибыль со сделок" to (s.realized_pnl_usdt?.let { plusProfit(it) + " USDT" } ?: "—"),
        ).forEach { (label, value) ->
            Column(
                Modifier.weight(1f).clip(RoundedCornerShape(10.dp)).background(Color(0x12FFFFFF))
                    .padding(horizontal = 12.dp, vertical = 10.dp)
            ) {
                Text(label, color = textMuted, style = TextStyle(fontFamily = montserrat, fontSize = 11.sp))
                Spacer(Modifier.height(4.dp))
                Text(value, color = textPrimary, style = TextStyle(fontFamily = shareTechMono, fontSize = 16.sp))
            }
        }
    }
}

/** Округляет до центов: 973.456 → "973.46 USDT". */
private fun fmtUsd(v: Double): String = "${Math.round(v * 100) / 100.0} USDT"
