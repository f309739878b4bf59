package com.telbevio.companion.ui.money

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp
import com.telbevio.companion.ui.components.NeonTextField
import com.telbevio.companion.ui.components.rememberBotRepository
import com.telbevio.companion.ui.theme.montserrat
import com.telbevio.companion.ui.theme.neonAmber
import com.telbevio.companion.ui.theme.textSecondary
import java.util.Locale
import kotlinx.coroutines.launch

/** Преобразует количество месяцев в понятную строку. */
private fun fmtMonths(m: Double) =
    if (m >= 10) "${"%.0f".format(Locale.US, m)} мес." else "${"%.1f".format(Locale.US, m)} мес."

/**
 * onSaved is called only after a successful save.
 */
@Composable
private fun EmailCard(onSaved: () -> Unit) {
    val repo = rememberBotRepository()
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf<String?>(null) }

    GlassCard(neonAmber) {
        Caps("почта аккаунта MEXC", neonAmber)
        Gap(8)
        Text(
            "По ней мы узнаём, что перевод пришёл от тебя, и зачисляем его сами. " +
                "Без неё оплату придётся зачислять вручную.",
            color = textSecondary,
            style = TextStyle(fontSize = 12.sp, fontFamily = montserrat, lineHeight = 18.sp)
        )
        Gap(12)
        // Any edit clears the previous result message.
        NeonTextField(
            value = email,
            onValueChange = { email = it; msg = null },
            label = "почта или телефон от MEXC",
            keyboard = KeyboardType.Email,
            enabled = !busy
        )
        Gap(10)
        ActionButton(
            text = if (busy) "Сохраняю…" else "Сохранить",
            onClick = {
                busy = true
                scope.launch {
                    // The input is trimmed before saving; the button's isNotBlank check ensures
                    // the trimmed value is never empty. A failure with a null message leaves msg
                    // null, so no text is shown.
                    repo.linkMexcEmail(email.trim()).fold(
                        onSuccess = { msg = "Сохранено"; onSaved() },
                        onFailure = { msg = it.message }
                    )
                    // Runs after either outcome, re-enabling the field and button; while busy both
                    // stay disabled, which blocks a second submit.
                    busy = false
                }
            },
            modifier = Modifier.fillMaxWidth(),
            accent = neonAmber,
            true,
            enabled = !busy && email.isNotBlank()
        )
        // When msg is null, the gap and text are both skipped.
        msg?.let {
            Gap(8)
            Text(
                it,
                color = textSecondary,
                style = TextStyle(fontSize = 12.sp, fontFamily = montserrat)
            )
        }
    }
}
