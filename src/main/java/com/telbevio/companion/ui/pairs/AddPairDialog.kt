/*
 * Lets the user add a trading pair on Bybit, KuCoin or MEXC, and confirms removing one.
 * AddPairDialog only wraps AddPairPanel in a Dialog. The panel refreshes the exchange cache, loads
 * each exchange's pair list once (or uses demoPairs), filters it by the search query and greys out
 * pairs already open. Tapping a row calls createPair; on success it stores the chosen preset as
 * pending under the pair key and reports through onDone. The `sending` state is shared by all
 * controls, so exchange, preset and row taps stay frozen while one request runs.
 */
package com.telbevio.companion.ui.pairs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.telbevio.companion.R
import com.telbevio.companion.data.ApiResult
import com.telbevio.companion.data.api.pairKeyOf
import com.telbevio.companion.ui.settings.PresetStore
import com.telbevio.companion.ui.components.rememberBotRepository
import com.telbevio.companion.ui.components.VenueChips
import com.telbevio.companion.ui.components.venueLabel
import com.telbevio.companion.ui.theme.NeonPanel
import com.telbevio.companion.ui.theme.NeonCyan
import com.telbevio.companion.ui.theme.TextMuted
import com.telbevio.companion.ui.theme.TextPrimary
import com.telbevio.companion.ui.theme.TextSecondary
import com.telbevio.companion.ui.theme.CyanOutline
import com.telbevio.companion.ui.theme.NeonAmber
import com.telbevio.companion.ui.theme.NeonRed
import com.telbevio.companion.ui.theme.TextFaint
import com.telbevio.companion.ui.theme.Orbitron
import com.telbevio.companion.ui.theme.Montserrat
import com.telbevio.companion.ui.theme.ShareTechMono
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Модалка «Добавить пару». */
@Composable
fun AddPairDialog(
    alreadyOpen: List<String>,   // ключи уже открытых пар вида "SYMBOL@BYBIT"
    onDone: (String) -> Unit,    // текст для снэкбара
    onDismiss: () -> Unit,
    initialExchange: String = "mexc",
    presets: List<com.telbevio.companion.ui.settings.SettingsPreset> = emptyList(),
) {
    // The height is capped at 82% so the panel's column has a bounded height; the weighted list
    // and status areas inside it need that to share the leftover space.
    Dialog(onDismissRequest = onDismiss) {
        AddPairPanel(
            alreadyOpen = alreadyOpen,
            onDone = onDone,
            onDismiss = onDismiss,
            initialExchange = initialExchange,
            presets = presets,
            modifier = Modifier.fillMaxWidth().fillMaxHeight(0.82f),
        )
    }
}

/** Панель добавления пары без Dialog-обёртки. */
@Composable
fun AddPairPanel(
    alreadyOpen: List<String>,
    onDone: (String) -> Unit,
    onDismiss: () -> Unit,
    initialExchange: String = "mexc",
    presets: List<com.telbevio.companion.ui.settings.SettingsPreset> = emptyList(),
    modifier: Modifier = Modifier,
    // Фиксированный список пар для демо: задан — список с биржи не загружается.
    demoPairs: List<String>? = null,
) {
    val repo = rememberBotRepository()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val exchanges = com.telbevio.companion.ui.state.ExchangesCache.data.collectAsState().value
    // Starts on Bybit whatever initialExchange holds; the user switches through the venue chips.
    var exchange by remember { mutableStateOf("bybit") } // старт с Bybit
    var lockHint by remember { mutableStateOf<String?>(null) }
    // Keyed on the hint text, so each new message restarts the 3.5 s timer; clearing it to null
    // re-runs the effect, which then does nothing.
    LaunchedEffect(lockHint) {
        if (lockHint != null) { delay(3500); lockHint = null }
    }
    // Ключ есть: для MEXC всегда, для прочих бирж — по keys_set.
    fun hasKey(ex: String) = if (ex == "mexc") true else exchanges?.of(ex)?.keys_set == true
    // Загруженные списки пар по биржам.
    val lists = remember { mutableStateMapOf<String, List<String>>() }
    // Starts true so the first frame shows the loading message before the load effect has run.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var query by remember { mutableStateOf("") }
    // Holds the pair whose creation request is in flight, and null otherwise; while it is set, the
    // exchange chips, preset chooser and list rows ignore taps.
    var sending by remember { mutableStateOf<String?>(null) }
    // Defaults to the first preset; null when there are no presets, and then nothing is left
    // pending.
    var presetId by remember { mutableStateOf(presets.firstOrNull()?.id) }
    // Свежий снимок бирж при открытии панели (кроме демо).
    LaunchedEffect(Unit) {
        // Demo mode skips the network entirely; otherwise the cached snapshot is refreshed, and
        // the collected `exchanges` value then recomputes hasKey and noKey.
        if (demoPairs == null) com.telbevio.companion.ui.state.ExchangesCache.refresh(repo)
    }
    // Без ключа (кроме MEXC) список пар не грузим и пресет не предлагаем.
    val noKey = exchange != "mexc" && !hasKey(exchange)

    // demo — без сети; иначе список грузится один раз на биржу и только при наличии ключа.
    LaunchedEffect(exchange, noKey) {
        // Runs again whenever the exchange or its key status changes, and clears any previous
        // error first. If the user switches exchange during a load, LaunchedEffect cancels the old
        // coroutine.
        error = null
        when {
            // In demo mode the same fixed list is stored under whichever exchange is selected.
            demoPairs != null -> { lists[exchange] = demoPairs; loading = false }
            // A cached list is reused when switching back to an exchange. Errors are not cached,
            // so an exchange that failed is fetched again next time.
            noKey || lists[exchange] != null -> loading = false
            else -> {
                loading = true
                // Only a success fills the cache; the list stays absent after an error.
                when (val r = repo.pairs(exchange)) {
                    is ApiResult.Success -> {
                        lists[exchange] = r.data.pairs
                        loading = false
                    }
                    is ApiResult.Error -> {
                        loading = false
                        // HTTP 503 gets a fixed message; every other failure shows the server's
                        // message text.
                        error = if (r.httpCode == 503) "Биржа сейчас недоступна — список пар не получен" else r.message
                    }
                }
            }
        }
    }
    // Empty until the list for the current exchange arrives.
    val pairs = lists[exchange] ?: emptyList()

    // Keeps the symbols of open pairs on the current exchange. The suffix check ignores case, and
    // any key that ends in neither @KUCOIN nor @BYBIT counts as MEXC. For example, "btcusdt@bybit"
    // gives "BTCUSDT" when Bybit is selected. A key with no '@' is treated as a MEXC key, and
    // substringBefore returns it whole.
    val taken = remember(alreadyOpen, exchange) {
        alreadyOpen.mapNotNull { k ->
            val ex = when { k.endsWith("@KUCOIN", true) -> "kucoin"; k.endsWith("@BYBIT", true) -> "bybit"; else -> "mexc" }
            if (ex != exchange) null else k.substringBefore('@').uppercase()
        }.toSet()
    }
    // Поиск: совпадения по подстроке, начинающиеся с запроса — выше.
    val shown = remember(query, pairs) {
        // Matching ignores case and surrounding spaces.
        val q = query.trim().uppercase()
        // Kotlin's sort is stable, so prefix matches move to the top and each group keeps the
        // exchange's order. For example, query "btc" over [WBTCUSDT, BTCUSDT] gives [BTCUSDT,
        // WBTCUSDT].
        if (q.isEmpty()) pairs else pairs.filter { it.uppercase().contains(q) }.sortedByDescending { it.uppercase().startsWith(q) }
    }
    Column(
        modifier.clip(RoundedCornerShape(16.dp)).background(NeonPanel).padding(16.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        Text("ДОБАВИТЬ ПАРУ", color = NeonCyan,
            style = TextStyle(fontSize = 14.sp, fontFamily = Orbitron, letterSpacing = 1.sp))
        Spacer(Modifier.height(6.dp))
        Text("Бот начнёт следить за парой. Торговля не запустится сама — её нужно включить кнопкой " +
            "СТАРТ на экране пары.",
            color = TextMuted, style = TextStyle(fontSize = 10.sp, fontFamily = Montserrat))
        Spacer(Modifier.height(10.dp))
        // Биржи: Bybit · KuCoin (если включён) · MEXC. Bybit не блокируется, прочие — по isLocked.
        VenueChips(
            options = listOf("bybit" to "Bybit", "kucoin" to "KuCoin", "mexc" to "MEXC")
                .filter { (v, _) -> if (v == "kucoin") exchanges?.kucoinOn == true else true },
            selected = exchange, onSelect = { if (sending == null) exchange = it },
            note = { v -> if (v != "bybit" && (exchanges?.isLocked(v) ?: true)) "недоступна" else null },
            onLockedTap = { v -> lockHint = exchanges?.lockText(v) ?: (venueLabel(v) + " временно недоступна — пары заводятся на Bybit.") },
        )
        // Reads `lockHint ?: ""` because the exit animation still draws this content after the
        // hint has become null.
        androidx.compose.animation.AnimatedVisibility(visible = lockHint != null) {
            Text(lockHint ?: "", modifier = Modifier.padding(top = 8.dp),
                color = TextMuted, style = TextStyle(fontSize = 11.sp, fontFamily = Montserrat))
        }
        Spacer(Modifier.height(10.dp))
        // Hidden when there is no key or no presets; presetId keeps its value either way.
        if (!noKey && presets.isNotEmpty()) {
            com.telbevio.companion.ui.settings.PresetChooser(presets, presetId) { if (sending == null) presetId = it }
            Spacer(Modifier.height(10.dp))
        }
        when {
            // Without a key, the amber hint takes the search field's place and, through its
            // weight, the list's space.
            noKey -> Middle(
                "Сначала добавь ключ ${venueLabel(exchange)}: Профиль → Личные данные → API-ключи. " +
                    "Без ключа бот не сможет торговать на ${venueLabel(exchange)}.",
                NeonAmber,
            )
            else -> OutlinedTextField(value = query, onValueChange = { query = it }, modifier = Modifier.fillMaxWidth(),
                singleLine = true, textStyle = TextStyle(fontSize = 14.sp, fontFamily = ShareTechMono),
                placeholder = { Text("🔍 Поиск…", color = TextMuted, style = TextStyle(fontSize = 14.sp, fontFamily = ShareTechMono)) },
                colors = OutlinedTextFieldDefaults.colors(focusedTextColor = TextPrimary, unfocusedTextColor = TextSecondary,
                    cursorColor = NeonCyan, focusedBorderColor = NeonCyan, unfocusedBorderColor = CyanOutline))
        }
        Spacer(Modifier.height(8.dp))
        when {
            // Draws nothing here, because the key hint above already fills the free height.
            noKey -> Unit
            loading -> Middle("Загружаю список пар с биржи…")
            // `error` is a delegated var, which Kotlin cannot smart-cast, hence the `!!` after the
            // null check.
            error != null -> Middle(error!!, NeonRed)
            // Also shown when a loaded list is empty and the query is blank, with empty quotes.
            shown.isEmpty() -> Middle("Ничего не найдено по «$query»")
            else -> LazyColumn(Modifier.weight(1f)) {
                // Pairs are compared with open ones in upper case, matching how `taken` was built.
                items(shown) { p ->
                    val isTaken = p.uppercase() in taken
                    // Уже открытая пара — неинтерактивный ряд.
                    Text(p, color = if (isTaken) TextMuted else NeonCyan,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(
                                enabled = !isTaken && sending == null,
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                            ) {
                                // Set before launching, so every row and chip is disabled from the
                                // next recomposition.
                                sending = p
                                scope.launch {
                                    val r = repo.createPair(p, exchange)
                                    // Cleared on both outcomes, so a failed request unlocks the
                                    // panel again.
                                    sending = null
                                    when (r) {
                                        is ApiResult.Success -> {
                                            // Выбранный набор ждёт появления пары (ключ — пара и биржа).
                                            presetId?.let { PresetStore.setPending(context, pairKeyOf(p, exchange), it) }
                                            // Closing the panel is left to the caller. An error
                                            // instead fills `error`, which replaces the list with
                                            // a red message until the exchange or key status
                                            // changes.
                                            onDone(context.getString(R.string.pair_added))
                                        }
                                        is ApiResult.Error -> error = r.message
                                    }
                                }
                            }.padding(top = 12.dp))
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        // Closing works even while a request runs; the scope from rememberCoroutineScope is
        // cancelled once the panel leaves composition.
        Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(TextFaint).clickable { onDismiss() }.padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
            Text("ЗАКРЫТЬ", color = TextSecondary, style = TextStyle(fontSize = 12.sp, fontFamily = Orbitron))
        }
    }
}

/**
 * Status messages take the column's leftover height through weight, so they sit centred where the
 * list would be. Weight needs ColumnScope, which is why this is an extension on it.
 */
@Composable
private fun ColumnScope.Middle(text: String, color: Color = TextMuted) {
    Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
        Text(text, color = color, style = TextStyle(fontSize = 12.sp, fontFamily = Montserrat))
    }
}

/** Подтверждение удаления пары. */
@Composable
fun RemovePairDialog(
    pair: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    /** Стоимость монет пары в USDT; null — неизвестна. */
    coinsUsdt: Double? = null,
) {
    // Only builds the warning text; the removal itself happens in the caller's onConfirm.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm) { Text("Удалить") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
        title = { Text("Удалить ${pair}?",
            style = TextStyle(fontSize = 16.sp, fontFamily = Orbitron, letterSpacing = 1.sp)) },
        text = { Text(
            (if ((coinsUsdt ?: 0.0) > 0.0) {
                // Two decimals using the default locale, for example 3.14159 becomes "3.14". The
                // coin name is the part before '/', so "BTC/USDT" gives "BTC", and a pair without
                // '/' is used whole. A null or zero value falls through to the generic sentence.
                val amount = "%.2f".format(coinsUsdt)
                "Все купленные ${pair.substringBefore('/')} (≈$amount USDT) продадутся ПО РЫНКУ, " +
                "как при ПЕРЕЗАГРУЗКЕ. Отменить продажу нельзя.\n\n"
            } else {
                "Купленные монеты этой пары продадутся по рынку, если они есть.\n\n"
            }) +
            "Пара исчезнет, только когда биржа подтвердит, что монет не осталось (или " +
            "осталась пыль дешевле 1 USDT). Не продалось — пара останется на месте.",
            style = TextStyle(fontSize = 13.sp, fontFamily = Montserrat, lineHeight = 19.sp)) },
        containerColor = NeonPanel, titleContentColor = TextPrimary, textContentColor = TextSecondary,
    )
}
