/*
 * Draws the pieces around a chart: a rounded, translucent panel with centred text for when no data
 * is present, a wrapping legend of coloured line swatches with labels, and a gesture hint. The
 * three composables share no state and can be placed in any order. Only the legend reads data,
 * from ChartData.LEGEND and ChartData.SERIES.
 */
package com.telbevio.companion.ui.chart

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telbevio.companion.ui.theme.NeonPanel
import com.telbevio.companion.ui.theme.TextFaint
import com.telbevio.companion.ui.theme.TextMuted

// Дополнения вокруг графика: легенда линий, подсказка про жесты и заглушка
// для режима без данных.

/** Заглушка вместо графика, пока бот не прислал серию. Текст пояснения может
 * задать вызывающий. */
@Composable
fun ChartPlaceholder(modifier: Modifier = Modifier, text: String = "График ещё не пришёл от бота") {
    // Clip comes before background so the translucent fill takes the 12 dp rounded corners; in the
    // reverse order, the square fill would show past them.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(NeonPanel.copy(alpha = 0.4f)),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = TextMuted, fontSize = 12.sp)
    }
}

/** Легенда: смысл каждой линии прописью + цвет штриха. Переносится на узкой
 * карточке сквозь FlowRow. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ChartLegend(modifier: Modifier = Modifier) {
    FlowRow(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Each LEGEND pair is matched to the first SERIES entry whose element 0 equals its key,
        // and that entry's element 1 is parsed as the hex stroke colour. A key with no matching
        // series is skipped, so no swatch or label appears for it.
        ChartData.LEGEND.forEach { (cfgKey, label) ->
            ChartData.SERIES.firstOrNull { it[0] == cfgKey }?.let { s ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Each swatch is 12×3 dp, and its 2 dp corner radius is converted to pixels
                    // inside the draw scope.
                    Canvas(Modifier.width(12.dp).height(3.dp)) {
                        drawRoundRect(
                            color = parseHex(s[1]),
                            cornerRadius = CornerRadius(2.dp.toPx(), 2.dp.toPx()),
                        )
                    }
                    Spacer(Modifier.width(4.dp))
                    Text(label, color = TextMuted, fontSize = 9.sp)
                }
            }
        }
    }
}

/** Подсказка управления жестами. */
@Composable
fun ChartHint(modifier: Modifier = Modifier) {
    // Text wraps by default, so on narrow cards this full-width hint flows onto extra lines.
    Text(
        "щипок — масштаб · протяжка — сдвиг · долгое нажатие — цена · " +
            "двойное касание — весь график",
        modifier = modifier.fillMaxWidth(),
        color = TextFaint,
        fontSize = 9.sp,
    )
}
