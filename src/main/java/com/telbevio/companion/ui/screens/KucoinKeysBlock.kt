/*
 * Renders the KuCoin block: a header with the masked key and pair count, the latest key-check
 * result, then either a three-field entry form or re-check, replace and remove buttons for a saved
 * key. Which branch appears depends on info.keys_set together with the local editing flag. Network
 * work runs through saveKucoinKeys, recheckKucoinKeys and deleteKucoinKeys, launched in the
 * composition's coroutine scope. The sendingKeys flag is set before each launch and cleared after
 * the helper returns, and it disables the buttons and fields in between.
 */
package com.telbevio.companion.ui.screens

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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telbevio.companion.data.api.ExchangeDto
import com.telbevio.companion.data.api.KeyCheckDto
import com.telbevio.companion.ui.components.NeonTextField
import com.telbevio.companion.ui.components.kucoinGreen
import com.telbevio.companion.ui.components.rememberBotRepository
import com.telbevio.companion.ui.theme.montserrat
import com.telbevio.companion.ui.theme.neonAmber
import com.telbevio.companion.ui.theme.neonCyan
import com.telbevio.companion.ui.theme.neonGreen
import com.telbevio.companion.ui.theme.neonRed
import com.telbevio.companion.ui.theme.orbitron
import com.telbevio.companion.ui.theme.textMuted
import com.telbevio.companion.ui.theme.textSecondary
import kotlinx.coroutines.launch

/**
 * Блок KuCoin: статус ключа, результат проверки и ввод трёх полей ключа.
 */
@Composable
fun KucoinKeysBlock(info: ExchangeDto?) {
    // The scope from rememberCoroutineScope is cancelled when this block leaves the composition,
    // which also cancels any save, recheck or delete still running in it.
    val repo = rememberBotRepository()
    val scope = rememberCoroutineScope()
    // Form state uses remember, not rememberSaveable, so typed keys and messages survive
    // recomposition but are lost when the activity is recreated, for example on rotation.
    val apiKey = remember { mutableStateOf("") }
    val apiSecret = remember { mutableStateOf("") }
    val apiPassphrase = remember { mutableStateOf("") }
    val editing = remember { mutableStateOf(false) }
    val sendingKeys = remember { mutableStateOf(false) }
    // A locally held check result. When it is non-null it takes priority over info.check in
    // shownCheck, so the latest result can show before info is refreshed.
    val keyCheck = remember { mutableStateOf<KeyCheckDto?>(null) }
    // Null means no message line is drawn. Every edit or paste clears it, so an old error does not
    // stay next to new input.
    val keyOpMsg = remember { mutableStateOf<String?>(null) }
    // сообщение зелёное при успехе, красное при ошибке
    val keyOpOk = remember { mutableStateOf(false) }
    // The clipboard is read only when a ВСТАВИТЬ tap calls pasted(), never during composition.
    val clipManager = LocalClipboardManager.current
    val savedNow = remember { mutableStateOf(false) }

    // текст из буфера без пробелов по краям, или пустая строка
    fun pasted(): String = clipManager.getText()?.text?.trim().orEmpty()

    // A null info, or a keys_set that is null or false, both count as no saved key. In that case
    // pairs falls back to 0.
    val keysSaved = info?.keys_set == true
    val pairs = info?.pairs ?: 0

    Column(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "KuCoin",
                color = kucoinGreen,
                style = TextStyle(fontFamily = orbitron, fontSize = 13.sp, letterSpacing = 1.sp),
            )
            Spacer(Modifier.weight(1f))
            Text(
                if (keysSaved) "ключ ${info?.key_masked} · пар: $pairs"
                else "ключа нет",
                color = textMuted,
                style = TextStyle(fontFamily = montserrat, fontSize = 11.sp),
            )
        }

        Spacer(Modifier.height(4.dp))
        Text(
            "Временно недоступна — старые пары работают, новые заводятся на Bybit.",
            color = textMuted,
            style = TextStyle(fontFamily = montserrat, fontSize = 11.sp),
        )

        Spacer(Modifier.height(8.dp))

        // A local keyCheck wins. Otherwise the server's info.check is shown only while keys are
        // saved, so a leftover check is hidden once keysSaved is false. With neither, no check
        // lines are drawn.
        val shownCheck = keyCheck.value ?: if (keysSaved) info?.check else null
        shownCheck?.let { c ->
            CheckLines(c)
            Spacer(Modifier.height(10.dp))
        }

        // карточка KCS — только после ключей
        if (keysSaved) {
            KcsFeeCard(info?.kcs)
            Spacer(Modifier.height(12.dp))
        }

        // сохранённый ключ показываем только маской; замена — ввод заново
        if (!keysSaved || editing.value) {
            // Pasting replaces the field only when the trimmed clipboard text is non-empty. An
            // empty or whitespace-only clipboard leaves both the typed value and the message as
            // they were.
            KeyLabel("API Key", onPaste = {
                val t = pasted()
                if (t.isNotEmpty()) {
                    apiKey.value = t
                    keyOpMsg.value = null
                }
            })
            // The fields are disabled while sendingKeys is true, so values cannot change under a
            // running save.
            NeonTextField(
                value = apiKey.value,
                onValueChange = {
                    apiKey.value = it
                    keyOpMsg.value = null
                },
                placeholder = "API Key",
                enabled = !sendingKeys.value,
            )
            Spacer(Modifier.height(10.dp))
            KeyLabel("API Secret", onPaste = {
                val t = pasted()
                if (t.isNotEmpty()) {
                    apiSecret.value = t
                    keyOpMsg.value = null
                }
            })
            // The secret and the passphrase are masked with isPassword, while the API key stays
            // readable so it can be compared with the exchange.
            NeonTextField(
                value = apiSecret.value,
                onValueChange = {
                    apiSecret.value = it
                    keyOpMsg.value = null
                },
                placeholder = "API Secret",
                isPassword = true,
                enabled = !sendingKeys.value,
            )
            Spacer(Modifier.height(10.dp))
            KeyLabel("Passphrase — пароль ключа", onPaste = {
                val t = pasted()
                if (t.isNotEmpty()) {
                    apiPassphrase.value = t
                    keyOpMsg.value = null
                }
            })
            NeonTextField(
                value = apiPassphrase.value,
                onValueChange = {
                    apiPassphrase.value = it
                    keyOpMsg.value = null
                },
                placeholder = "Passphrase",
                isPassword = true,
                enabled = !sendingKeys.value,
            )
            Spacer(Modifier.height(14.dp))
            WideButton(
                if (sendingKeys.value) "ПРОВЕРЯЮ…" else "ПРОВЕРИТЬ И СОХРАНИТЬ",
                enabled = !sendingKeys.value,
            ) {
                // Validation happens locally before any request. isBlank also rejects values made
                // only of spaces, and keyOpOk = false makes the message red.
                if (apiKey.value.isBlank() || apiSecret.value.isBlank() ||
                    apiPassphrase.value.isBlank()
                ) {
                    keyOpOk.value = false
                    keyOpMsg.value = "Заполни все три поля: API Key, API Secret и Passphrase."
                    return@WideButton
                }
                // While sendingKeys is true, every field and button in the block is disabled, so a
                // second tap cannot start a parallel request. It is reset once the save has
                // answered.
                sendingKeys.value = true
                // Clearing the message here means an earlier result is not shown while the new
                // save runs.
                keyOpMsg.value = null
                // The helper receives the MutableState holders themselves, so it can write check,
                // message, ok flag, editing and savedNow directly. sendingKeys is reset only after
                // it returns.
                scope.launch {
                    saveKucoinKeys(
                        repo, apiKey, apiSecret, apiPassphrase, editing, sendingKeys, keyCheck, keyOpMsg,
                        keyOpOk, savedNow,
                    )
                    sendingKeys.value = false
                }
            }
            Spacer(Modifier.height(8.dp))
            Text(
                "Три поля из KuCoin: API Key — обычный ключ, Secret — секретный, Passphrase — пароль API, который ты задаёшь сам, когда создаёшь ключ. Разрешение — торговля (Spot). Вывод не включай. Деньги для бота держи на торговом счёте (Trading).",
                color = textMuted,
                style = TextStyle(fontFamily = montserrat, fontSize = 11.sp, lineHeight = 15.sp),
            )
        } else {
            // Saved-key branch: no input fields, only actions. weight(1f) splits the row evenly
            // between two buttons, or three when УБРАТЬ is shown.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                SmallButton(
                    if (sendingKeys.value) "…" else "ПЕРЕПРОВЕРИТЬ",
                    enabled = !sendingKeys.value,
                    modifier = Modifier.weight(1f),
                ) {
                    sendingKeys.value = true
                    scope.launch {
                        // The result is written through keyCheck, keyOpOk and keyOpMsg, so the
                        // check lines and the message update without any return value.
                        recheckKucoinKeys(repo, keyCheck, keyOpOk, keyOpMsg, sendingKeys)
                        sendingKeys.value = false
                    }
                }
                SmallButton(
                    "ЗАМЕНИТЬ",
                    enabled = !sendingKeys.value,
                    modifier = Modifier.weight(1f),
                ) {
                    // This only switches the UI to the entry form. Nothing is sent until the user
                    // presses the save button.
                    editing.value = true
                    keyOpMsg.value = null
                }
                // убрать ключ можно только пока на KuCoin нет пар
                if (pairs == 0) {
                    SmallButton(
                        "УБРАТЬ",
                        enabled = !sendingKeys.value,
                        modifier = Modifier.weight(1f),
                        color = neonRed,
                    ) {
                        sendingKeys.value = true
                        scope.launch {
                            deleteKucoinKeys(repo, keyCheck, keyOpOk, keyOpMsg, sendingKeys)
                            sendingKeys.value = false
                        }
                    }
                }
            }
        }

        // One shared message line serves save, recheck, replace and delete. Its colour comes from
        // keyOpOk as it was at the last write.
        keyOpMsg.value?.let { msg ->
            Spacer(Modifier.height(10.dp))
            Text(
                msg,
                // успех зелёным, ошибка красным
                color = if (keyOpOk.value) neonGreen else neonRed,
                style = TextStyle(fontFamily = montserrat, fontSize = 12.sp, lineHeight = 16.sp),
            )
        }
    }
}

/**
 * Turns a KeyCheckDto into status lines in a fixed order: validity, spot trading, withdraw, USDT
 * balance, hint. Validity always appears. The two permission lines appear only when the value is
 * known, so null skips them. Balance and hint appear only when present. Green ✓ marks a good
 * state, red ✗ a problem and amber ⚠ a warning.
 */
@Composable
fun CheckLines(c: KeyCheckDto) {
    @Composable
    fun line(mark: Char, text: String, color: Color) {
        Text(
            "$mark $text",
            color = color,
            style = TextStyle(fontFamily = montserrat, fontSize = 12.sp, lineHeight = 17.sp),
        )
    }

    // A failed check shows the server's error text, with a generic phrase when error is null.
    if (c.ok) line('✓', "ключ работает", neonGreen)
    else line('✗', c.error ?: "ключ не работает", neonRed)

    when (c.can_trade) {
        true -> line('✓', "торговля на споте разрешена", neonGreen)
        false -> line('✗', "торговля на споте не разрешена", neonRed)
        null -> {}
    }

    when (c.can_withdraw) {
        // An enabled withdraw permission does not fail the check. It only produces an amber
        // warning.
        true -> line('⚠', "включён вывод — боту он не нужен, лучше выключить на KuCoin", neonAmber)
        false -> line('✓', "вывод запрещён", neonGreen)
        null -> {}
    }

    c.trade_usdt?.let {
        // "%.2f" formats with the device's default locale, so 1234.5 shows as 1234.50 or 1234,50
        // depending on it.
        line('✓', "на торговом счёте: ${"%.2f".format(it)} USDT", neonGreen)
    }

    c.hint?.let { line('⚠', it, neonAmber) }
}

/**
 * Label row above an input field. When onPaste is given, a ВСТАВИТЬ link sits at the right end.
 * The trailing 5 dp spacer belongs to the label, so callers put the field directly after it.
 */
@Composable
fun KeyLabel(text: String, onPaste: (() -> Unit)? = null) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            text,
            modifier = Modifier.weight(1f),
            color = textMuted,
            style = TextStyle(fontFamily = montserrat, fontSize = 11.sp),
        )
        if (onPaste != null) {
            Text(
                "ВСТАВИТЬ",
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(onClickLabel = "Вставить из буфера") { onPaste() }
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                color = neonCyan,
                style = TextStyle(fontFamily = orbitron, fontSize = 9.sp, letterSpacing = 1.sp),
            )
        }
    }
    Spacer(Modifier.height(5.dp))
}

/**
 * Full-width primary button. With enabled false, clickable ignores taps, while the text stays
 * neonCyan and only the background alpha changes, from 0.16 to 0.25.
 */
@Composable
fun WideButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(neonCyan.copy(alpha = if (enabled) 0.16f else 0.25f))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 13.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = neonCyan,
            style = TextStyle(fontFamily = orbitron, fontSize = 12.sp, letterSpacing = 2.sp),
        )
    }
}

/**
 * Outlined secondary button. The caller's modifier starts the chain, so a weight passed in applies
 * before clipping and the border. When the button is disabled, the text turns textSecondary while
 * the border keeps the given colour at 35% alpha.
 */
@Composable
fun SmallButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    color: Color = neonCyan,
    onClick: () -> Unit,
) {
    Box(
        modifier
            .clip(RoundedCornerShape(10.dp))
            .border(1.dp, color.copy(alpha = 0.35f), RoundedCornerShape(10.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 11.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = if (enabled) color else textSecondary,
            style = TextStyle(fontFamily = orbitron, fontSize = 10.sp, letterSpacing = 1.sp),
        )
    }
}
