/*
 * Renders the chart's help: a small round "?" button that a caller wires to open a modal dialog,
 * and the dialog itself, a fixed, scrolling legend of chart lines, level lines, trade markers and
 * gestures. The dialog is built from five private helpers: Section and SubSection for headings,
 * Hint for bullet lines, LineRow for a drawn solid or dashed swatch beside a title, and MarkerRow,
 * which draws its sample through drawChartMarker and tints its label with markerColor. The only
 * state held here is the scroll position. Showing and hiding the dialog is left to the caller
 * through onDismiss.
 */
package com.telbevio.companion.ui.chart

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.telbevio.companion.ui.theme.Montserrat
import com.telbevio.companion.ui.theme.NeonCyan
import com.telbevio.companion.ui.theme.NeonGreen
import com.telbevio.companion.ui.theme.NeonPanel
import com.telbevio.companion.ui.theme.NeonRed
import com.telbevio.companion.ui.theme.Orbitron
import com.telbevio.companion.ui.theme.TextFaint
import com.telbevio.companion.ui.theme.TextMuted
import com.telbevio.companion.ui.theme.TextPrimary
import com.telbevio.companion.ui.theme.TextSecondary

/** Кнопка открытия справки. */
@Composable
fun ChartHelpButton(modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The 11dp corner radius is exactly half of the 22dp size, so the clip makes a circle.
    // clickable comes after clip, so its press indication is clipped to that circle, while the
    // touch area is the whole 22dp box.
    Box(
        modifier = modifier
            .size(22.dp)
            .clip(RoundedCornerShape(11.dp))
            .background(NeonCyan.copy(alpha = 0.12f))
            .clickable { onClick() },
        contentAlignment = Alignment.Center,
    ) {
        // The glyph is full-strength NeonCyan over a 12% alpha fill of the same colour, so the
        // button reads as a tinted disc with a bright mark.
        Text("?", color = NeonCyan, style = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = Orbitron))
    }
}

/**
 * Полная справка по графику: линии, уровни, отметки сделок и управление.
 */
@Composable
fun ChartHelpDialog(onDismiss: () -> Unit) {
    // Dialog calls onDismissRequest on back press or a tap outside. It stays on screen only while
    // the caller keeps composing ChartHelpDialog, so onDismiss must clear the caller's flag for
    // the dialog to close.
    Dialog(onDismissRequest = onDismiss) {
        // fillMaxHeight(0.88f) gives the panel a bounded height, 88% of what the dialog window
        // allows. The weighted scroll body below needs that bound to know how much space it may
        // take.
        Column(
            Modifier.fillMaxWidth().fillMaxHeight(0.88f)
                .clip(RoundedCornerShape(16.dp)).background(NeonPanel).padding(18.dp),
        ) {
            Text("ЧТО НА ГРАФИКЕ", color = NeonCyan,
                style = TextStyle(fontSize = 14.sp, fontFamily = Orbitron, letterSpacing = 1.sp))
            Spacer(Modifier.height(12.dp))

            // weight(1f) hands the scrolling body all height left after the title, the spacers and
            // the button, so the ПОНЯТНО button stays pinned at the bottom however long the text
            // grows. rememberScrollState keeps the offset across recompositions, and it starts at
            // the top again each time the dialog is opened.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {

                // ── Общая логика ─────────────────────────────────────────────
                Section("Масштаб и сделки")
                // Body paragraphs share one style: 11sp Montserrat with a 16sp line height. Side
                // notes, such as the PSC and desktop paragraphs, differ only by using TextMuted
                // instead of TextSecondary.
                Text(
                    "На общем виде сделки показаны маленькими точками. При приближении появляются " +
                        "треугольники, а затем номера покупок внутри цикла. Все отметки стоят на " +
                        "времени и цене исполнения. Нажмите отметку для подробностей; совпавшие " +
                        "исполнения открываются списком. История сохраняется полностью.",
                    color = TextSecondary, style = TextStyle(fontSize = 11.sp, fontFamily = Montserrat, lineHeight = 16.sp))
                Spacer(Modifier.height(14.dp))
                Section("Линии")
                // The first LineRow argument picks the swatch: true draws a solid line and false
                // draws a dashed one. The colour is used for both the swatch and the title.
                LineRow(true, NeonCyan, "Цена монеты",
                    "Сплошная линия — курс на бирже. Заливка под ней нужна только для читаемости и ничего не означает.")
                LineRow(false, NeonCyan, "Текущая цена",
                    "Пунктир через весь график с ценником справа — цена прямо сейчас. По ней видно, где находится рынок относительно ваших сделок.")
                LineRow(false, TextMuted, "Перекрестье",
                    "Появляется при долгом нажатии и ведёт за пальцем. Показывает цену и время в выбранной точке.")

                Spacer(Modifier.height(10.dp))
                SubSection("Уровни: где бот будет действовать")
                Text(
                    "Это не история, а планы бота на ближайшее будущее: горизонтальные линии с подписями слева. " +
                        "Цвета те же, что у сделок — зелёный про покупку, красный про продажу.\n\n" +
                        "Линия появляется только когда бот знает уровень: до запуска продавать нечего, а уровни " +
                        "параллельного цикла видны, лишь когда он вооружён.",
                    color = TextSecondary, style = TextStyle(fontSize = 11.sp, fontFamily = Montserrat, lineHeight = 16.sp))
                Spacer(Modifier.height(8.dp))
                // The buy and sell level rows use solid swatches in NeonGreen and NeonRed, the
                // same colours the marker rows below get from markerColor for buys and sells.
                LineRow(true, NeonGreen, "Покупка",
                    "Цена, по которой бот купит следующую порцию. Дойдёт цена до этой линии — будет покупка.")
                LineRow(true, NeonRed, "Продажа",
                    "Цена, по которой бот продаст с прибылью. Считается от средней цены покупки и включает комиссию биржи.")
                LineRow(false, NeonGreen, "Триггеры (бледный пунктир)",
                    "Бот не покупает ровно на уровне: сначала цена должна дойти до триггера, а сделка идёт после разворота. Так он не покупает на полпути вниз.")
                // Every dashed row gets the same 4-on, 4-off pattern, because LineRow takes no
                // pattern argument. This row therefore differs from "Текущая цена" only by its
                // text.
                LineRow(false, NeonCyan, "Уровни PSC (редкий пунктир)",
                    "То же самое для параллельного цикла. Цвета мягче, чтобы не путать с основными.")

                Spacer(Modifier.height(14.dp))
                Section("Отметки сделок")
                Text(
                    "Отметка отвечает сразу на три вопроса, и каждый — своим признаком:\n\n" +
                        "· ФОРМА — что сделал бот. Треугольник вверх это покупка, вниз — продажа. Всегда, без исключений.\n\n" +
                        "· ЗАЛИВКА — какой цикл. Сплошной треугольник это основной цикл, контурный (пустой внутри) — параллельный.\n\n" +
                        "· ЗОЛОТАЯ ТОЧКА — сделка прошла лучше расчёта.\n\n" +
                        "Цвет только подсказывает: зелёный это покупка, красный — продажа. Если цвет плохо виден на солнце, форма скажет то же самое.",
                    color = TextSecondary, style = TextStyle(fontSize = 11.sp, fontFamily = Montserrat, lineHeight = 16.sp))
                Spacer(Modifier.height(10.dp))
                // Each MarkerRow takes its heading from type.label and its sample from
                // drawChartMarker. Only the explanatory sentence is written here, so renaming a
                // MarkerType label changes this legend too.
                MarkerRow(MarkerType.BUY, "Бот купил монету. Сплошной зелёный треугольник вверх.")
                MarkerRow(MarkerType.SELL, "Бот продал монету и закрыл цикл с прибылью. Сплошной красный треугольник вниз.")
                Spacer(Modifier.height(12.dp))
                SubSection("Параллельный цикл (PSC)")
                Text(
                    "Второй, независимый цикл покупок. Работает, когда основной цикл ждёт и ничего не делает — отсюда и название «цикл застоя». " +
                        "Его сделки рисуются контурными треугольниками: сторона читается так же, как у основных, а пустая середина говорит, что это параллельный цикл.",
                    color = TextMuted, style = TextStyle(fontSize = 11.sp, fontFamily = Montserrat, lineHeight = 16.sp))
                Spacer(Modifier.height(8.dp))
                // The PSC rows follow the same pattern as the main cycle. The sample shape for
                // each type comes entirely from drawChartMarker.
                MarkerRow(MarkerType.PSC_BUY, "Покупка параллельного цикла.")
                MarkerRow(MarkerType.PSC_SELL, "Продажа параллельного цикла.")
                // PSC_STOP gets its own row under the parallel-cycle subsection. Its colour, like
                // every marker label's, comes from markerColor(type).
                MarkerRow(MarkerType.PSC_STOP,
                    "Параллельный цикл закрыт принудительно — например при перезагрузке или когда он слишком долго не мог продать. Серый крестик: это не покупка и не продажа, поэтому он вне зелёного и красного.")

                Spacer(Modifier.height(14.dp))
                Section("Золотая точка — лучше расчёта")
                Text(
                    "Бот ставит лимитный ордер по расчётной цене. Иногда биржа исполняет его выгоднее: покупку дешевле, продажу дороже. " +
                        "Тогда рядом с отметкой появляется золотая точка. Приблизь график — как только рядом хватает места, появится рамка «выгоднее на N%»: сколько именно бот выиграл. " +
                        "Если тесно, рамки нет, но процент виден при нажатии на график.\n\n" +
                        "Точка добавляется к обычной отметке, а не заменяет её. Поэтому у удачной сделки по-прежнему видно и сторону, и цикл.",
                    color = TextSecondary, style = TextStyle(fontSize = 11.sp, fontFamily = Montserrat, lineHeight = 16.sp))
                Spacer(Modifier.height(8.dp))
                // The four improved types are listed after the plain ones, in the order main buy,
                // main sell, PSC buy, PSC sell.
                MarkerRow(MarkerType.BUY_IMPROVED, "Купил дешевле, чем рассчитывал.")
                MarkerRow(MarkerType.SELL_IMPROVED, "Продал дороже, чем рассчитывал.")
                MarkerRow(MarkerType.PSC_BUY_IMPROVED, "То же в параллельном цикле — покупка.")
                MarkerRow(MarkerType.PSC_SELL_IMPROVED, "То же в параллельном цикле — продажа.")

                Spacer(Modifier.height(14.dp))
                SubSection("Если ты смотришь и на компьютер")
                Text(
                    "На десктопной версии цвета исторически обратные: там покупка красная, а продажа зелёная, и «лучше расчёта» рисуется звездой вместо треугольника. " +
                        "В приложении сделано иначе намеренно — зелёный везде значит приход, красный расход, как в карточках и в прибыли. " +
                        "Форма при этом говорит то же самое в обоих местах: вверх — покупка, вниз — продажа.",
                    color = TextMuted, style = TextStyle(fontSize = 11.sp, fontFamily = Montserrat, lineHeight = 16.sp))

                Spacer(Modifier.height(14.dp))
                Section("Управление")
                // Hint rows carry no swatch. They are just a faint bullet followed by muted text.
                Hint("щипок двумя пальцами — приблизить и отдалить по времени")
                Hint("протяжка одним пальцем — двигаться по истории")
                Hint("долгое нажатие и ведение — цена и время в точке")
                Hint("двойное касание — вернуться к полному виду")

                Spacer(Modifier.height(14.dp))
                // The closing note is set smaller (10sp, 15sp line height) and in TextFaint, so it
                // reads as a footnote below the controls.
                Text("Если отметок нет вовсе — бот ещё не совершал сделок. График при этом всё равно живой: цена снимается с биржи каждые 15 секунд.",
                    color = TextFaint, style = TextStyle(fontSize = 10.sp, fontFamily = Montserrat, lineHeight = 15.sp))
            }

            // This spacer sits outside the scrolling column, so the gap above the button never
            // scrolls away.
            Spacer(Modifier.height(10.dp))
            // The button calls the same onDismiss as a back press or an outside tap, so there is a
            // single close path for the caller to handle.
            Box(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                    .background(NeonCyan.copy(alpha = 0.14f)).clickable { onDismiss() }.padding(vertical = 12.dp),
                contentAlignment = Alignment.Center,
            ) { Text("ПОНЯТНО", color = NeonCyan, style = TextStyle(fontSize = 12.sp, fontFamily = Orbitron, letterSpacing = 1.sp)) }
        }
    }
}

@Composable
private fun Section(title: String) {
    // Section uppercases the title itself, so callers pass titles in normal case. Its 1.5sp
    // tracking and 8dp spacer set it apart from SubSection.
    Text(title.uppercase(), color = NeonCyan,
        style = TextStyle(fontSize = 11.sp, fontFamily = Orbitron, letterSpacing = 1.5.sp))
    Spacer(Modifier.height(8.dp))
}

@Composable
private fun SubSection(title: String) {
    // SubSection keeps the title's case and uses 12sp SemiBold TextPrimary with a 4dp gap, a
    // lighter heading under a Section.
    Text(title, color = TextPrimary,
        style = TextStyle(fontSize = 12.sp, fontFamily = Montserrat, fontWeight = FontWeight.SemiBold))
    Spacer(Modifier.height(4.dp))
}

@Composable
private fun Hint(text: String) {
    Row(Modifier.padding(vertical = 2.dp)) {
        // The bullet sets only its font size, so it uses the default font family rather than
        // Montserrat. The two trailing spaces set the gap before the text.
        Text("·  ", color = TextFaint, fontSize = 11.sp)
        Text(text, color = TextMuted, style = TextStyle(fontSize = 11.sp, fontFamily = Montserrat))
    }
}

@Composable
private fun MarkerRow(type: MarkerType, body: String) {
    // Top alignment, together with the canvas's 2dp top padding, lines the sample up with the
    // label's first line rather than with the middle of the two-line text.
    Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.Top) {
        // Padding applied after size shrinks the drawing area to 22 wide and 20 high. The centre
        // is computed from the width alone, and the size argument scales with it: 0.34 of a 22dp
        // width is about 7.5dp.
        Canvas(Modifier.size(22.dp).padding(top = 2.dp)) {
            // Marker is centred on half the width on both axes
            val c = size.width / 2f
            drawChartMarker(c, c, type, size.width * 0.34f)
        }
        Spacer(Modifier.width(10.dp))
        Column {
            // The label colour comes from markerColor(type) rather than a fixed colour, so each
            // marker's name matches its sample.
            Text(type.label, color = markerColor(type),
                style = TextStyle(fontSize = 11.sp, fontFamily = Montserrat, fontWeight = FontWeight.SemiBold))
            Text(body, color = TextMuted, style = TextStyle(fontSize = 10.sp, fontFamily = Montserrat, lineHeight = 14.sp))
        }
    }
}

@Composable
private fun LineRow(solid: Boolean, color: Color, title: String, body: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.Top) {
        // The swatch is 20 by 20 with no padding, and the line runs edge to edge at half the
        // height, 10dp from the top.
        Canvas(Modifier.size(20.dp, 20.dp)) {
            // The stroke width of 2.2f and the 4f/4f dash intervals are raw pixels, not dp, so on
            // denser screens they look thinner and shorter. A null pathEffect draws a plain solid
            // line.
            drawLine(
                color, Offset(0f, size.height / 2f), Offset(size.width, size.height / 2f), strokeWidth = 2.2f,
                pathEffect = if (solid) null else PathEffect.dashPathEffect(floatArrayOf(4f, 4f)),
            )
        }
        Spacer(Modifier.width(10.dp))
        Column {
            Text(title, color = color, style = TextStyle(fontSize = 11.sp, fontFamily = Montserrat, fontWeight = FontWeight.SemiBold))
            Text(body, color = TextMuted, style = TextStyle(fontSize = 10.sp, fontFamily = Montserrat, lineHeight = 14.sp))
        }
    }
}
