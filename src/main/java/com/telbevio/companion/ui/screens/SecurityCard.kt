/*
 * Renders two stacked security cards that share one private composable, which runs a two-step
 * flow: request a code, then confirm it. The outer function holds no state. It only wires
 * repository calls into each card as suspend lambdas. Each card keeps its own remembered state, so
 * the two flows never affect each other. A private button shows a busy state and blocks taps while
 * a call is in flight.
 */
package com.telbevio.companion.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telbevio.companion.data.ApiResult
import com.telbevio.companion.data.api.SecurityCodeResponse
import com.telbevio.companion.ui.components.NeonTextField
import com.telbevio.companion.ui.components.rememberBotRepository
import com.telbevio.companion.ui.theme.Montserrat
import com.telbevio.companion.ui.theme.NeonCyan
import com.telbevio.companion.ui.theme.NeonGreen
import com.telbevio.companion.ui.theme.NeonRed
import com.telbevio.companion.ui.theme.Orbitron
import com.telbevio.companion.ui.theme.TextMuted
import com.telbevio.companion.ui.theme.TextSecondary

import kotlinx.coroutines.launch

/**
 * Два действия безопасности:
 *  1) «СМЕНА ПАРОЛЯ»    — запрос кода → ввод кода + нового пароля → подтверждение.
 *  2) «СБРОС УСТРОЙСТВА (HWID)» — запрос кода → ввод кода → подтверждение.
 *
 * Коды приходят в «Сообщения». Запросы и подтверждения выполняет BotRepository.
 */
@Composable
fun SecurityCard(modifier: Modifier = Modifier) {
    val botRepo = rememberBotRepository()

    // The width is capped at 420 dp, so the cards stay narrow on wide screens but still fill
    // smaller ones.
    Column(
        modifier = modifier.widthIn(max = 420.dp).fillMaxWidth()
    ) {
        SecurityActionCard(
            title = "СМЕНА ПАРОЛЯ",
            description = "Запроси код — он придёт в «Сообщения». Введи код и новый пароль.",
            withNewPassword = true,
            doRequest = { botRepo.requestPasswordChange() },
            doConfirm = { code, pw -> botRepo.confirmPasswordChange(code, pw) }
        )
        Spacer(Modifier.height(26.dp))
        // The HWID confirm lambda ignores its second argument. This card never shows a password
        // field, so the value it receives is the untouched empty string.
        SecurityActionCard(
            title = "СБРОС УСТРОЙСТВА (HWID)",
            description = "Сбрасывает привязку бота к устройству. Нужен, если бот переехал на другой сервер. Код придёт в «Сообщения».",
            withNewPassword = false,
            doRequest = { botRepo.requestHwidReset() },
            doConfirm = { code, _ -> botRepo.confirmHwidReset(code) }
        )
    }
}

@Composable
private fun SecurityActionCard(
    title: String,
    description: String,
    withNewPassword: Boolean,
    doRequest: suspend () -> ApiResult<SecurityCodeResponse>,
    doConfirm: suspend (String, String) -> ApiResult<SecurityCodeResponse>
) {
    // This scope belongs to the composition, so a running request is cancelled if the card leaves
    // the screen.
    val scope = rememberCoroutineScope()
    // The codeSent flag picks which step is shown. False shows the request button, and true shows
    // the input fields and the confirm button.
    var codeSent by remember { mutableStateOf(false) }
    var code by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    // The busy flag disables the button and the fields while a call runs, which stops a second tap
    // from sending a duplicate request.
    var busy by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf<String?>(null) }
    // The ok flag only sets the message colour: green when true, red when false.
    var ok by remember { mutableStateOf(false) }

    Column(modifier = Modifier.fillMaxWidth()) {
        Text(title, style = TextStyle(fontFamily = Orbitron, fontSize = 9.sp, letterSpacing = 3.sp), color = TextMuted)
        Spacer(Modifier.height(4.dp))
        Text(
            description,
            style = TextStyle(fontFamily = Montserrat, fontSize = 12.sp),
            color = TextSecondary
        )
        Spacer(Modifier.height(12.dp))

        if (!codeSent) {
            ActionButton(
                text = "ЗАПРОСИТЬ КОД",
                enabled = !busy,
                loading = busy,
                onClick = {
                    msg = null
                    busy = true
                    scope.launch {
                        // A successful HTTP result can still carry success = false. In that case
                        // the server's error text is shown if there is one, otherwise a local
                        // fallback. Either way codeSent stays false, so the user can ask again.
                        when (val r = doRequest()) {
                            is ApiResult.Success -> if (r.data.success) {
                                codeSent = true; ok = true; msg = "Код отправлен в «Сообщения»."
                            } else { ok = false; msg = r.data.error ?: "Не удалось отправить код" }
                            is ApiResult.Error -> { ok = false; msg = r.message }
                        }
                        // busy is cleared only after the result branch has run, so the button is
                        // unlocked once the message is already set.
                        busy = false
                    }
                }
            )
        } else {
            if (withNewPassword) {
                // Typing in any field clears msg, so an old error disappears as soon as the user
                // corrects their input.
                NeonTextField(newPassword, { newPassword = it; msg = null }, "Новый пароль", isPassword = true, enabled = !busy)
                Spacer(Modifier.height(10.dp))
            }
            NeonTextField(code, { code = it; msg = null }, "Код из «Сообщений»", keyboardType = KeyboardType.Number, enabled = !busy)
            Spacer(Modifier.height(12.dp))
            ActionButton(
                text = "ПОДТВЕРДИТЬ",
                enabled = !busy,
                loading = busy,
                onClick = {
                    msg = null
                    busy = true
                    scope.launch {
                        // The code is trimmed to drop stray spaces from pasting, but the new
                        // password is sent exactly as typed.
                        when (val r = doConfirm(code.trim(), newPassword)) {
                            is ApiResult.Success -> if (r.data.success) {
                                // On success the card goes back to the request step and both
                                // inputs are cleared. The green message stays visible, because msg
                                // is not reset here.
                                ok = true; msg = "Готово ✓"; codeSent = false; code = ""; newPassword = ""
                            } else { ok = false; msg = r.data.error ?: "Ошибка" }
                            is ApiResult.Error -> { ok = false; msg = r.message }
                        }
                        // If confirmation fails, codeSent stays true. The fields keep their values
                        // so the user can fix the code and try again without requesting a new one.
                        busy = false
                    }
                }
            )
        }

        if (msg != null) {
            Spacer(Modifier.height(10.dp))
            // msg is a delegated local property, so Kotlin cannot smart-cast it after the null
            // check. The elvis fallback satisfies the type checker.
            Text(msg ?: "", style = TextStyle(fontFamily = Montserrat, fontSize = 12.sp), color = if (ok) NeonGreen else NeonRed)
        }
    }
}

/**
 * A clickable box is used as the button. The enabled flag dims the background from 0.16 to 0.1
 * alpha and turns off clicks, while the loading flag swaps the label for an ellipsis. In this file
 * both flags come from busy.
 */
@Composable
private fun ActionButton(text: String, enabled: Boolean, loading: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(NeonCyan.copy(alpha = if (enabled) 0.16f else 0.1f))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 13.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            if (loading) "…" else text,
            style = TextStyle(fontFamily = Orbitron, fontSize = 12.sp, letterSpacing = 2.sp),
            color = NeonCyan
        )
    }
}
