/*
 * Renders the Bybit key section of a screen: a header with the masked key and pair count, the
 * latest key check, and either action buttons for a connected key or an entry form for API Key and
 * Secret. Remembered Compose state picks what shows: open switches to the form while a key is set,
 * and busy disables the controls while a coroutine runs recheckBybitKeys, deleteBybitKeys or
 * saveBybitKeys, which are handed these state holders. BybitCheckLines turns a KeyCheckDto into
 * one colored line per known field.
 */
package com.telbevio.companion.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telbevio.companion.data.api.ExchangeDto
import com.telbevio.companion.data.api.KeyCheckDto
import com.telbevio.companion.ui.components.NeonTextField
import com.telbevio.companion.ui.components.bybitOrange
import com.telbevio.companion.ui.components.rememberBotRepository
import com.telbevio.companion.ui.migration.BybitMove
import com.telbevio.companion.ui.theme.montserrat
import com.telbevio.companion.ui.theme.neonAmber
import com.telbevio.companion.ui.theme.neonCyan
import com.telbevio.companion.ui.theme.neonGreen
import com.telbevio.companion.ui.theme.neonRed
import com.telbevio.companion.ui.theme.orbitron
import com.telbevio.companion.ui.theme.textMuted
import kotlinx.coroutines.launch

/**
 * Блок ключей Bybit: статус ключа, результат проверки, перепроверка, замена и удаление ключа,
 * а также форма ввода API Key и API Secret.
 */
@Composable
fun BybitKeysBlock(info: ExchangeDto?) {
    val repo = rememberBotRepository()
    val scope = rememberCoroutineScope()

    // Form text for the key and secret; open makes the form show even when a key is already
    // connected.
    val key = remember { mutableStateOf("") }
    val secret = remember { mutableStateOf("") }
    val open = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    /** Результат последней проверки; если есть, показывается вместо проверки из info. */
    val result = remember { mutableStateOf<KeyCheckDto?>(null) }
    // Text under the block; null hides it, and messageOk picks green over red.
    val message = remember { mutableStateOf<String?>(null) }
    val messageOk = remember { mutableStateOf(false) }
    val clipboard = LocalClipboardManager.current

    // Comparing with true means a null info or a null keys_set both count as no key.
    val keySet = info?.keys_set == true
    // Missing info or pairs count as 0, which also lets the remove button appear.
    val pairs = info?.pairs ?: 0

    // A fresh result always wins; otherwise info.check is shown only for a set key, so with
    // keys_set false and no result nothing is shown even if info carries a check.
    val shownCheck = if (result.value != null) result.value else if (keySet) info?.check else null

    Column(modifier = Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Built inside the row; the masked key comes straight from info and is not shown at
            // all when no key is set.
            val summary = if (keySet) "ключ ${info?.key_masked} · пар: $pairs" else "ключа нет"
            Text(
                "Bybit", color = bybitOrange,
                style = TextStyle(fontSize = 13.sp, fontFamily = orbitron, letterSpacing = 1.sp),
            )
            Spacer(Modifier.weight(1f))
            Text(summary, color = textMuted, style = TextStyle(fontSize = 11.sp, fontFamily = montserrat))
        }
        Spacer(Modifier.height(8.dp))

        shownCheck?.let { c ->
            BybitCheckLines(c)
            Spacer(Modifier.height(10.dp))
        }

        // Buttons show only for a set key with the form closed; every other case falls to the
        // entry form.
        if (keySet && !open.value) {
            // Ключ уже подключён: перепроверить / заменить / убрать.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // busy is set before launching, so the recomposed buttons are disabled and a
                // second tap cannot start another request.
                SmallButton(
                    if (busy.value) "…" else "ПЕРЕПРОВЕРИТЬ", Modifier.weight(1f), enabled = !busy.value,
                    onClick = {
                        busy.value = true
                        scope.launch { recheckBybitKeys(repo, result, messageOk, message, busy) }
                    },
                )
                // Clears the old message so a previous check text does not sit under the new form.
                SmallButton("ЗАМЕНИТЬ", Modifier.weight(1f), enabled = !busy.value,
                    onClick = { open.value = true; message.value = null })
                if (pairs == 0) {
                    // Убрать ключ можно, только пока на Bybit нет пар.
                    SmallButton("УБРАТЬ", Modifier.weight(1f), !busy.value, neonRed,
                        onClick = {
                            busy.value = true
                            scope.launch { deleteBybitKeys(repo, result, messageOk, message, busy) }
                        })
                }
            }
        } else {
            // Ввод ключа: ключа ещё нет или его меняют.
            val apiKey = key.value
            // Any edit clears the message, so an error stays only until the user changes the
            // input.
            val onApiKeyChange: (String) -> Unit = { key.value = it; message.value = null }
            KeyLabel("API Key") {
                // Paste trims the clipboard text; an empty or missing clipboard leaves the field
                // as it was.
                val pasteApiKey = pasted(clipboard)
                if (pasteApiKey.isNotEmpty()) { key.value = pasteApiKey; message.value = null }
            }
            NeonTextField(value = apiKey, onValueChange = onApiKeyChange, placeholder = "API Key", enabled = !busy.value)
            Spacer(Modifier.height(10.dp))
            val sec = secret.value
            val onSecretChange: (String) -> Unit = { secret.value = it; message.value = null }
            KeyLabel("API Secret") {
                val pasteSecret = pasted(clipboard)
                if (pasteSecret.isNotEmpty()) { secret.value = pasteSecret; message.value = null }
            }
            // isPassword hides the secret as it is typed or pasted.
            NeonTextField(value = sec, onValueChange = onSecretChange, placeholder = "API Secret", isPassword = true,
                enabled = !busy.value)
            Spacer(Modifier.height(14.dp))
            // Empty fields are caught here without a request; isBlank also rejects a value of only
            // spaces.
            WideButton(if (busy.value) "ПРОВЕРЯЮ…" else "ПРОВЕРИТЬ И СОХРАНИТЬ", enabled = !busy.value,
                onClick = {
                    val k = key.value
                    val s = secret.value
                    if (k.isBlank() || s.isBlank()) {
                        // messageOk false makes the warning red.
                        messageOk.value = false
                        message.value = "Заполни оба поля: API Key и API Secret."
                    } else {
                        // Marks busy and clears the message before the coroutine, so the button
                        // reads ПРОВЕРЯЮ… at once.
                        busy.value = true
                        message.value = null
                        scope.launch {
                            saveBybitKeys(repo, key, secret, result, messageOk, message, open, busy)
                        }
                    }
                })
            Spacer(Modifier.height(8.dp))
            Text(
                "Два поля из Bybit: API Key — обычный ключ, Secret — секретный (Bybit показывает его один раз). " +
                    "Права — «Чтение и запись», отметь «Спот — Торговля». Вывод не включай, IP не привязывай: " +
                    "такой ключ Bybit держит 90 дней — напомним заранее. Деньги для бота держи на Едином торговом счёте.",
                color = textMuted, style = TextStyle(fontSize = 11.sp, fontFamily = montserrat, lineHeight = 15.sp),
            )
        }

        // Drawn after either branch, so messages from the buttons and from the form share one
        // place.
        message.value?.let {
            Spacer(Modifier.height(10.dp))
            Text(it, color = if (messageOk.value) neonGreen else neonRed,
                style = TextStyle(fontSize = 12.sp, fontFamily = montserrat, lineHeight = 16.sp))
        }

        // Ссылка на подсказку о том, как завести ключ Bybit.
        Spacer(Modifier.height(8.dp))
        // The link is clickable text; the tap calls BybitMove.openAll.
        Text(
            "Как завести ключ Bybit", color = neonCyan,
            style = TextStyle(fontSize = 12.sp, fontFamily = montserrat, textDecoration = TextDecoration.Underline),
            modifier = Modifier
                .clickable(
                    onClickLabel = "Открыть подсказку",
                    onClick = { BybitMove.openAll() },
                )
                .padding(vertical = 6.dp),
        )
    }
}

/**
 * getText may give null, which becomes an empty string; surrounding spaces from a copied key are
 * trimmed.
 */
private fun pasted(clipboard: ClipboardManager): String = clipboard.getText()?.text?.trim().orEmpty()

/** Построчный вывод проверки ключа. */
@Composable
fun BybitCheckLines(c: KeyCheckDto) {
    // The first line always shows; a failed check uses the server error text, or a fallback when
    // it is null.
    val ok = c.ok
    val mark = if (ok) '✓' else '✗'
    val text = if (ok) "ключ работает" else (c.error ?: "ключ не работает")
    val color = if (ok) neonGreen else neonRed
    checkLine(mark, text, color)

    // read_only wins over can_trade, so a read-only key never gets a trade line; when both are
    // null no line is drawn.
    if (c.read_only == true) {
        checkLine(
            '✗', "ключ только для чтения — нужен «Чтение и запись»", neonRed,
        )
    } else if (c.can_trade == true) {
        checkLine(
            '✓', "торговля на споте разрешена", neonGreen,
        )
    } else if (c.can_trade == false) {
        checkLine(
            '✗', "торговля на споте не разрешена", neonRed,
        )
    }
    // A null can_withdraw draws nothing; only an explicit true or false adds a line.
    if (c.can_withdraw == true) {
        checkLine(
            '⚠', "включён вывод — боту он не нужен, лучше выключить на Bybit", neonAmber,
        )
    } else if (c.can_withdraw == false) {
        checkLine(
            '✓', "вывод запрещён", neonGreen,
        )
    }
    // Seven days or fewer turn the line amber with a warning mark, e.g. 7 is amber and 8 is green.
    c.deadline_days?.let { days ->
        val color = if (days <= 7) neonAmber else neonGreen
        checkLine(if (days <= 7) '⚠' else '✓', "Bybit отключит ключ через $days дн. (от проверки)", color)
    }
    // Formats to two decimals with the default locale, e.g. 12.3456 becomes 12.35, possibly with a
    // comma separator.
    c.trade_usdt?.let { usdt ->
        checkLine('✓', "на Едином торговом счёте: ${"%.2f".format(usdt)} USDT", neonGreen)
    }
    // Any hint is shown last, as an amber warning.
    c.hint?.let { checkLine('⚠', it, neonAmber) }
}

/**
 * One line of text with the mark before it; every check line shares this size and font.
 */
@Composable
private fun checkLine(mark: Char, text: String, color: Color) {
    Text("$mark $text", color = color,
        style = TextStyle(fontSize = 12.sp, fontFamily = montserrat, lineHeight = 17.sp))
}
