/*
 * Shows a modal dialog for picking one trading pair from a list, filtered live by a search query
 * typed at the top. The query lives in local Compose state, and each change recomputes the
 * filtered list, which feeds a column of clickable rows that report the chosen pair through
 * onPick. Loading, error and empty cases swap the list for a centered message from the Center
 * helper. The close button and the dialog's own dismiss request both call onDismiss; picking a row
 * does not close the dialog here.
 */
package com.telbevio.companion.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import com.telbevio.companion.ui.theme.cyanOutline
import com.telbevio.companion.ui.theme.montserrat
import com.telbevio.companion.ui.theme.neonCyan
import com.telbevio.companion.ui.theme.neonPanel
import com.telbevio.companion.ui.theme.neonRed
import com.telbevio.companion.ui.theme.orbitron
import com.telbevio.companion.ui.theme.shareTechMono
import com.telbevio.companion.ui.theme.textFaint
import com.telbevio.companion.ui.theme.textMuted
import com.telbevio.companion.ui.theme.textPrimary
import com.telbevio.companion.ui.theme.textSecondary

/**
 * Диалог выбора торговой пары с поиском по списку.
 * Пары, начинающиеся с запроса, показываются первыми.
 */
@Composable
fun PairPickerDialog(
    pairs: List<String>,
    current: String,
    loading: Boolean,
    error: String?,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Held with remember rather than rememberSaveable, so the query starts empty again whenever
    // the dialog re-enters composition.
    var query by remember { mutableStateOf("") }
    // Recomputed only when pairs or query change, and matching is case-insensitive because both
    // sides are uppercased; for query " btc " and pairs [ETHBTC, BTCUSDT, XRP], q is "BTC", the
    // filter keeps ETHBTC and BTCUSDT, and the stable boolean sort puts the prefix match first:
    // BTCUSDT, ETHBTC.
    val shown = remember(pairs, query) {
        val q = query.trim().uppercase()
        // A query of only spaces trims to empty and shows the full list in its original order.
        if (q.isEmpty()) pairs
        else pairs.filter { it.uppercase().contains(q) }
            .sortedByDescending { it.uppercase().startsWith(q) }
    }
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.8f)
                .clip(RoundedCornerShape(16.dp))
                .background(neonPanel)
                .padding(16.dp),
        ) {
            Text("ТОРГОВАЯ ПАРА", color = neonCyan,
                style = TextStyle(fontFamily = orbitron, fontSize = 14.sp, letterSpacing = 1.sp))
            Spacer(Modifier.height(10.dp))
            OutlinedTextField(
                value = query, onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(), singleLine = true,
                textStyle = TextStyle(fontFamily = shareTechMono, fontSize = 14.sp),
                placeholder = { Text("поиск…", color = textMuted) },
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = textPrimary, unfocusedTextColor = textSecondary,
                    cursorColor = neonCyan,
                    focusedBorderColor = neonCyan, unfocusedBorderColor = cyanOutline,
                ),
            )
            Spacer(Modifier.height(10.dp))
            // Branch order sets priority: loading hides any error, and an empty source list is
            // reported before the search result, so an empty source is never shown as a failed
            // search.
            when {
                loading -> Center("Загружаю список пар с биржи…")
                error != null -> Center(error, neonRed)
                pairs.isEmpty() -> Center("Список пуст")
                // Echoes the query as typed, untrimmed, unlike the trimmed value used for
                // matching.
                shown.isEmpty() -> Center("Ничего не найдено по «$query»")
                else -> {
                    Text("найдено: ${shown.size} из ${pairs.size}", color = textMuted,
                        style = TextStyle(fontFamily = montserrat, fontSize = 10.sp))
                    Spacer(Modifier.height(6.dp))
                    // The weight makes the list take only the height left between the search field
                    // and the close button, so the button stays visible inside the dialog's 80%
                    // height.
                    LazyColumn(Modifier.weight(1f)) {
                        items(shown) { p ->
                            val selected = p == current
                            Text(
                                p,
                                color = if (selected) neonCyan else textSecondary,
                                fontFamily = shareTechMono,
                                fontSize = 13.sp,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { onPick(p) }
                                    .padding(horizontal = 10.dp, vertical = 11.dp),
                            )
                        }
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            Box(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(textFaint)
                    .clickable(onClick = onDismiss)
                    .padding(vertical = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text("ЗАКРЫТЬ", color = textSecondary,
                    style = TextStyle(fontFamily = orbitron, fontSize = 12.sp, letterSpacing = 1.sp))
            }
        }
    }
}

/**
 * Uses ColumnScope so the message can take the same weighted space the list would fill, keeping
 * the close button at the bottom.
 */
@Composable
private fun ColumnScope.Center(text: String, color: Color = textMuted) {
    Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
        Text(text, color = color, style = TextStyle(fontFamily = montserrat, fontSize = 12.sp))
    }
}
