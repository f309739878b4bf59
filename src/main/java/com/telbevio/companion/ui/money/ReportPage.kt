/*
 * Shows a monthly trading report with a month switcher, a report card and a button that shares the
 * card as an image. ReportPage keeps the chosen year and month, the loaded report and an error
 * message in Compose state. Changing the month key reruns the fetch through the bot repository,
 * and the result picks whether the error, a loading line or the card is shown. The card is drawn
 * through a graphics layer, so the same recorded drawing can be passed to shareReport. ReportCard
 * lays out the report fields, StatTile draws one small figure, and shareBitmap writes a bitmap to
 * the cache as PNG and opens a share chooser for it.
 */
package com.telbevio.companion.ui.money

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.telbevio.companion.data.ApiResult
import com.telbevio.companion.data.api.MonthlyReportDto
import com.telbevio.companion.ui.components.rememberBotRepository
import com.telbevio.companion.ui.theme.NeonAmber
import com.telbevio.companion.ui.theme.NeonCyan
import com.telbevio.companion.ui.theme.NeonGreen
import com.telbevio.companion.ui.theme.NeonPink
import com.telbevio.companion.ui.theme.NeonRed
import com.telbevio.companion.ui.theme.NeonViolet
import com.telbevio.companion.ui.theme.Montserrat
import com.telbevio.companion.ui.theme.Orbitron
import com.telbevio.companion.ui.theme.ShareTechMono
import com.telbevio.companion.ui.theme.TextMuted
import com.telbevio.companion.ui.theme.TextPrimary
import com.telbevio.companion.ui.theme.TextSecondary
import com.telbevio.companion.util.localDate
import java.io.File
import java.io.FileOutputStream
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ReportPage() {
    val repo = rememberBotRepository()
    val ctx = LocalContext.current
    // The scope belongs to this composition, so a share started from the button runs in it.
    val scope = rememberCoroutineScope()

    // Holds the selected (year, month); null means no month is chosen yet, and the switcher arrows
    // do nothing until the first reply fills it.
    var ym by remember { mutableStateOf<Pair<Int, Int>?>(null) }
    var data by remember { mutableStateOf<MonthlyReportDto?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    // Remembered across recompositions; it holds the last drawing recorded from the report card.
    val layer = rememberGraphicsLayer()

    // Keyed on ym, so every month change cancels any fetch still running and starts a new one.
    LaunchedEffect(ym) {
        // Clearing both first makes the page show the loading line instead of the previous month
        // while the new one loads.
        data = null; err = null
        // With no selection both arguments are 0, and the reply's own year and month then become
        // the selection.
        when (val r = repo.monthlyReport(ym?.first ?: 0, ym?.second ?: 0)) {
            is ApiResult.Success -> {
                data = r.data
                // Writing ym here changes the effect key, so the effect restarts once for that
                // concrete month.
                if (ym == null) ym = r.data.year to r.data.month
            }
            is ApiResult.Error -> err = r.message
        }
    }

    // Переключатель месяца
    val now = remember { LocalDate.now() }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("‹", color = NeonCyan, style = TextStyle(fontFamily = Montserrat, fontSize = 24.sp),
            modifier = Modifier.clickable {
                // Steps back one month and wraps January to December of the previous year: (y, 1)
                // becomes (y - 1, 12), and (y, 5) becomes (y, 4).
                ym?.let { (y, m) -> ym = if (m == 1) (y - 1) to 12 else y to (m - 1) }
            }.padding(horizontal = 18.dp, vertical = 4.dp))
        Text(data?.month_label?.uppercase() ?: "…",
            style = TextStyle(fontFamily = Orbitron, fontSize = 13.sp, letterSpacing = 2.sp),
            color = TextPrimary, textAlign = TextAlign.Center, modifier = Modifier.weight(1f))
        // True while nothing is selected or the selection equals the current calendar month. That
        // blocks moving forward past today and keeps the arrow dimmed before the first load.
        val atNow = ym?.let { it.first == now.year && it.second == now.monthValue } ?: true
        Text("›", color = if (atNow) TextMuted.copy(alpha = 0.3f) else NeonCyan,
            style = TextStyle(fontFamily = Montserrat, fontSize = 24.sp),
            modifier = Modifier.clickable(enabled = !atNow) {
                // Forward step wraps December to January of the next year: (y, 12) becomes (y + 1,
                // 1).
                ym?.let { (y, m) -> ym = if (m == 12) (y + 1) to 1 else y to (m + 1) }
            }.padding(horizontal = 18.dp, vertical = 4.dp))
    }

    Gap()
    // Copied into locals because delegated state properties can't be smart-cast inside the when
    // branches.
    val d = data
    val errMsg = err
    when {
        // An error wins over data, so a failed reload never shows a stale card.
        errMsg != null -> Note(errMsg, NeonRed)
        d == null -> Quiet("Собираю отчёт…")
        else -> {
            // Записываем содержимое в слой, чтобы потом шарить пиксельно ту же картинку
            Box(Modifier.drawWithContent {
                layer.record { this@drawWithContent.drawContent() }
                drawLayer(layer)
            }) { ReportCard(d) }

            Gap(16)
            // The click captures the current context and report d, and shareReport runs in the
            // composition scope.
            ActionButton(
                "Поделиться картинкой",
                onClick = {
                    scope.launch { shareReport(layer, ctx, d) }
                },
                modifier = Modifier.fillMaxWidth(),
                accent = NeonGreen, filled = true,
            )
            Gap(8)
            Text("На картинке нет логина и баланса — только итоги месяца. Делиться спокойно.",
                style = TextStyle(fontFamily = Montserrat, fontSize = 10.sp),
                color = TextMuted)
        }
    }
}

/** Сама «открытка»: эта же разметка уезжает в картинку. */
@Composable
fun ReportCard(d: MonthlyReportDto) {
    // The same shape is used for clip and border, so the gradient border follows the rounded
    // corners.
    val shape = RoundedCornerShape(26.dp)
    Column(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Brush.linearGradient(listOf(Color(0xFF0D1B26), Color(0xFF0A0F18), Color(0xFF140B22))))
            .border(1.5.dp, Brush.linearGradient(listOf(NeonCyan, NeonViolet, NeonPink)), shape)
            .padding(horizontal = 22.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        // Шапка
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("TELBEVIO", style = TextStyle(fontFamily = Orbitron, fontSize = 13.sp, letterSpacing = 5.sp),
                color = TextPrimary)
            Spacer(Modifier.weight(1f))
            Text(d.month_label.uppercase(), style = TextStyle(fontFamily = Orbitron, fontSize = 10.sp, letterSpacing = 2.sp),
                color = NeonCyan)
        }
        Gap(22)
        // d.current marks a month that has not ended yet, which changes only the caption.
        Caps(if (d.current) "заработано · месяц идёт" else "заработано за месяц")
        Gap(6)
        Row(verticalAlignment = Alignment.Bottom) {
            val earned = signedProfit(d.profit_usdt)
            // Zero profit counts as non-negative and is shown in green.
            val col = if (d.profit_usdt >= 0) NeonGreen else NeonRed
            // Longer amounts, over 8 characters, drop from 46sp to 36sp so they still fit on one
            // row.
            Text(earned, style = TextStyle(fontFamily = ShareTechMono, fontSize = if (earned.length > 8) 36.sp else 46.sp),
                color = col)
            Spacer(Modifier.width(8.dp))
            Text("USDT", Modifier.padding(bottom = 9.dp),
                style = TextStyle(fontFamily = Orbitron, fontSize = 11.sp, letterSpacing = 2.sp),
                color = TextMuted)
        }
        Text("в среднем ${signedProfit(d.avg_day_usdt)} USDT в день",
            style = TextStyle(fontFamily = Montserrat, fontSize = 12.sp), color = TextSecondary)

        Gap(20)
        // Плитки
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            StatTile("продаж", "${d.sells}", Modifier.weight(1f))
            StatTile("покупок", "${d.buys}", Modifier.weight(1f))
            // Each tile gets weight 1f, so the three share the row width equally.
            StatTile("доля 20%", money(d.fee_usdt), Modifier.weight(1f))
        }

        // The best-deal row is shown only when the report has one.
        d.best?.let { b ->
            Gap(16)
            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                .background(NeonAmber.copy(alpha = 0.08f)).padding(12.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Text("★", color = Color(0xFFFFD700), style = TextStyle(fontSize = 18.sp))
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text("Лучшая сделка", style = TextStyle(fontFamily = Montserrat, fontSize = 11.sp), color = TextMuted)
                    // A missing pair name becomes an empty string, leaving just the separator and
                    // the date.
                    Text("${b.pair ?: ""} · ${localDate(b.closed_at)}",
                        style = TextStyle(fontFamily = Montserrat, fontSize = 12.sp), color = TextSecondary)
                }
                Text(signedProfit(b.net_usdt),
                    style = TextStyle(fontFamily = ShareTechMono, fontSize = 16.sp), color = NeonGreen)
            }
        }

        // The whole per-pair section is skipped for an empty list, which also keeps maxOf from
        // failing on no elements.
        if (d.pairs.isNotEmpty()) {
            Gap(16)
            Caps("по парам")
            Gap(6)
            // Largest absolute profit across all pairs, including those past the first five. The
            // 0.0001 floor avoids division by zero when every profit is 0.
            val maxP = (d.pairs.maxOf { kotlin.math.abs(it.profit) }).coerceAtLeast(0.0001)
            // Shows at most five pairs, in the order the report lists them.
            for (p in d.pairs.take(5)) {
                Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Keeps the text before the slash, so "BTC/USDT" shows "BTC"; a name without a
                    // slash is shown whole.
                    Text(p.pair.substringBefore('/'), modifier = Modifier.width(56.dp),
                        style = TextStyle(fontFamily = Orbitron, fontSize = 11.sp), color = TextSecondary)
                    Box(Modifier.weight(1f).height(6.dp).clip(RoundedCornerShape(3.dp))
                        .background(Color(0x14FFFFFF))) {
                        // Bar width is |profit| / maxP clamped to [0.03, 1]. For profit -5 and
                        // maxP 20 the width is 0.25, and a losing pair still gets a bar of that
                        // length. A profit of 0.1 would give 0.005, which is raised to 0.03 so a
                        // stub stays visible.
                        Box(Modifier.fillMaxWidth((kotlin.math.abs(p.profit) / maxP).toFloat().coerceIn(0.03f, 1f))
                            .height(6.dp).clip(RoundedCornerShape(3.dp))
                            .background(Brush.horizontalGradient(listOf(NeonCyan, NeonGreen))))
                    }
                    Spacer(Modifier.width(10.dp))
                    Text(signedProfit(p.profit), modifier = Modifier.width(84.dp), textAlign = TextAlign.End,
                        style = TextStyle(fontFamily = ShareTechMono, fontSize = 12.sp),
                        color = signColor(p.profit))
                }
            }
        }

        d.vs_hold?.let { v ->
            Gap(16)
            // A non-negative advantage shows the bot's lead. A negative one shows its magnitude,
            // so -3 becomes 3, in the text about simple buying.
            val text = if (v.advantage_usdt >= 0)
                "Бот обогнал «купил и держал» на ${money(v.advantage_usdt)} USDT"
            else
                "Простая покупка дала бы на ${money(-v.advantage_usdt)} USDT больше — рынок рос без откатов"
            Text(text, style = TextStyle(fontFamily = Montserrat, fontSize = 12.sp, lineHeight = 17.sp),
                color = if (v.advantage_usdt >= 0) NeonCyan else TextSecondary)
        }

        Gap(18)
        Text("Торговый бот для MEXC · работает 24/7",
            modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center,
            style = TextStyle(fontFamily = Montserrat, fontSize = 10.sp), color = TextMuted)
    }
}

@Composable
private fun StatTile(label: String, value: String, modifier: Modifier) {
    // The caller's modifier comes first, so the weight from the row applies before clipping and
    // padding.
    Column(
        modifier
            .clip(RoundedCornerShape(14.dp))
            .background(Color(0x12FFFFFF))
            .padding(vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(value, style = TextStyle(fontFamily = ShareTechMono, fontSize = 18.sp), color = TextPrimary)
        Text(label, style = TextStyle(fontFamily = Montserrat, fontSize = 10.sp), color = TextMuted)
    }
}

/** Сохранить и отправить. */
internal suspend fun shareBitmap(
    ctx: Context,
    bmp: Bitmap,
    name: String,
) {
    // Creating the folder and compressing the image run on the IO dispatcher; the rest runs on the
    // caller's dispatcher.
    val file = withContext(Dispatchers.IO) {
        // mkdirs also creates the folder when the cache has been cleared; a file with the same
        // name is overwritten.
        val dir = File(ctx.cacheDir, "reports").apply { mkdirs() }
        val f = File(dir, name)
        FileOutputStream(f).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        f
    }
    // The authority must match a FileProvider declared for this package, and the cache "reports"
    // folder must be among its shared paths, or getUriForFile throws.
    val uri: Uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "image/png"
        putExtra(Intent.EXTRA_STREAM, uri)
        // Lets the receiving app read the content URI without any storage permission of its own.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // NEW_TASK allows starting the chooser even when ctx is not an Activity context.
    ctx.startActivity(Intent.createChooser(send, "Поделиться отчётом").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
