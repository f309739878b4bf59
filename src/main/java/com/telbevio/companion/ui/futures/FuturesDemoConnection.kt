/*
 * Shows and edits the Bybit Demo futures connection in a dialog, separate from the spot keys. The
 * outer composable owns the server-side state (status, load error, busy flag) and talks to the
 * repository: it loads status once, then saves or rechecks on request. The panel owns the typed
 * key, secret and error message, and reports user actions through onSave and onCheck. Each action
 * gets a callback that receives null on success or the error text. While busy is true, the inputs,
 * Close button and outside dismissal are all disabled.
 */
package com.telbevio.companion.ui.futures

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import com.telbevio.companion.data.ApiResult
import com.telbevio.companion.data.BotRepository
import com.telbevio.companion.data.api.FuturesDemoConnectionRequest
import com.telbevio.companion.data.api.FuturesDemoConnectionStatus
import com.telbevio.companion.ui.components.NeonButton
import com.telbevio.companion.ui.components.rememberBotRepository
import com.telbevio.companion.ui.theme.cyanOutline
import com.telbevio.companion.ui.theme.neonAmber
import com.telbevio.companion.ui.theme.neonCyan
import com.telbevio.companion.ui.theme.neonPanel
import com.telbevio.companion.ui.theme.neonRed
import com.telbevio.companion.ui.theme.textPrimary
import com.telbevio.companion.ui.theme.textSecondary

import kotlinx.coroutines.launch

/**
 * Composes the dialog and provides the repository-backed save and check actions; the panel never
 * calls the repository itself.
 */
@Composable
fun FuturesDemoConnectionDialog(onDismiss: () -> Unit) {
    val repository = rememberBotRepository()
    val scope = rememberCoroutineScope()
    // A null status means either still loading or the load failed; loadError tells the two apart
    // for the panel's status text.
    var status by remember { mutableStateOf<FuturesDemoConnectionStatus?>(null) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    // Sets only one of status or loadError, so a failed refresh leaves any earlier status in
    // place.
    suspend fun refresh() {
        when (val result = repository.futuresDemoConnection()) {
            is ApiResult.Success -> status = result.data
            is ApiResult.Error -> loadError = result.message
        }
    }
    // Keyed on the repository, so the initial load runs once per dialog unless
    // rememberBotRepository returns a different instance.
    LaunchedEffect(repository) { refresh() }

    fun save(
        request: FuturesDemoConnectionRequest,
        onResult: (String?) -> Unit,
    ) {
        // Set before launching so the panel disables its controls on the next recomposition,
        // before the network call finishes.
        busy = true
        scope.launch {
            when (val result = repository.futuresDemoConnectionSave(request)) {
                is ApiResult.Success -> {
                    status = result.data
                    // Clears the error from the initial load, so the status line can switch from
                    // "unavailable" to the connected text.
                    loadError = null
                    // Null tells the panel the save succeeded, which makes it clear the typed key
                    // and secret.
                    onResult(null)
                }
                is ApiResult.Error -> onResult(result.message)
            }
            // Reached after either branch, so a failed save also re-enables the controls.
            busy = false
        }
    }

    // Follows the same steps as save but sends no keys and only re-validates the stored
    // connection.
    fun check(onResult: (String?) -> Unit) {
        busy = true
        scope.launch {
            when (val result = repository.futuresDemoConnectionCheck()) {
                is ApiResult.Success -> {
                    status = result.data
                    loadError = null
                    onResult(null)
                }
                is ApiResult.Error -> onResult(result.message)
            }
            busy = false
        }
    }

    // Back presses and outside taps are ignored while a request is running, matching the disabled
    // Close button.
    Dialog(onDismissRequest = { if (!busy) onDismiss() }) {
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = neonPanel,
            contentColor = textPrimary,
            border = BorderStroke(1.dp, cyanOutline),
        ) {
            // The local save and check functions are passed as references; the panel supplies
            // their callbacks.
            FuturesDemoConnectionPanel(
                status = status,
                loadError = loadError,
                busy = busy,
                onDismiss = onDismiss,
                onSave = ::save,
                onCheck = ::check,
            )
        }
    }
}

@Composable
fun FuturesDemoConnectionPanel(
    status: FuturesDemoConnectionStatus?,
    loadError: String?,
    busy: Boolean,
    onDismiss: () -> Unit,
    onSave: (FuturesDemoConnectionRequest, (String?) -> Unit) -> Unit,
    onCheck: ((String?) -> Unit) -> Unit,
) {
    // Kept only in this composition and never prefilled from status, so saved keys are never shown
    // back to the user.
    var apiKey by remember { mutableStateOf("") }
    var apiSecret by remember { mutableStateOf("") }
    // Holds the latest save or check error; null hides the red message line.
    var message by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier
            .heightIn(max = 640.dp)
            .verticalScroll(rememberScrollState())
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("Ключи Bybit Demo", style = MaterialTheme.typography.titleMedium, color = neonCyan)
        Text(
            "Отдельный биржевой демосчёт. Эти поля не меняют спотовые ключи.",
            color = textSecondary,
            fontSize = 14.sp,
        )
        Text(
            "Текущие карточки «Демо» — виртуальный счёт по рыночным ценам, им ключ не нужен. " +
                "Сохранение этого подключения само по себе не включает биржевые ордера.",
            color = textSecondary,
            fontSize = 13.sp,
        )
        // Branch order matters. With both values null, the text says loading. With status null and
        // an error, it says unavailable. Only a non-null status reaches the connected check.
        Text(
            when {
                status == null && loadError == null -> "Читаем состояние Demo-подключения…"
                status == null -> "Состояние Demo-подключения недоступно"
                status.connected -> "Demo-ключи сохранены отдельно"
                else -> "Demo-подключение ещё не сохранено"
            },
            color = textSecondary,
            fontSize = 14.sp,
            modifier = Modifier.testTag("demo_key_status"),
        )
        // Shown only when the server returned a check time, formatted by chartTime and labelled as
        // UTC.
        status?.checked_at?.let { checkedAt ->
            Text(
                "Последняя проверка: ${chartTime(checkedAt, "dd.MM.yyyy HH:mm")} UTC",
                color = textSecondary,
                fontSize = 10.sp,
            )
        }
        loadError?.let { Text("Не удалось прочитать состояние: $it", color = neonAmber, fontSize = 13.sp) }

        // Any edit clears the last error so a stale message does not linger while the user
        // retypes.
        OutlinedTextField(
            value = apiKey,
            onValueChange = {
                apiKey = it
                message = null
            },
            label = { Text("API-ключ Bybit Demo") },
            enabled = !busy,
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
            shape = RoundedCornerShape(10.dp),
            modifier = Modifier.fillMaxWidth().testTag("demo_api_key"),
        )
        OutlinedTextField(
            value = apiSecret,
            onValueChange = {
                apiSecret = it
                message = null
            },
            label = { Text("Секретный ключ Bybit Demo") },
            enabled = !busy,
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
            shape = RoundedCornerShape(10.dp),
            modifier = Modifier.fillMaxWidth().testTag("demo_api_secret"),
        )
        Text(
            "Ключ создаётся в Bybit → Demo Trading → API. Ключи основного счёта и Testnet сюда не подходят.",
            color = textSecondary,
            fontSize = 13.sp,
        )
        message?.let { Text(it, color = neonRed, fontSize = 13.sp) }

        // The button is enabled only when both fields contain non-whitespace text, so the trimmed
        // values sent in the request are never empty.
        NeonButton(
            "Проверить и сохранить Demo",
            onClick = {
                onSave(
                    FuturesDemoConnectionRequest(apiKey.trim(), apiSecret.trim()),
                ) { result ->
                    message = result
                    // Fields are cleared only on success; after an error they keep their text so
                    // the user can correct it.
                    if (result == null) {
                        apiKey = ""
                        apiSecret = ""
                    }
                }
            },
            enabled = apiKey.isNotBlank() && apiSecret.isNotBlank(),
            loading = busy,
            modifier = Modifier.testTag("demo_save"),
        )

        // Recheck is offered only when status says connected; a null or unsaved status hides it.
        if (status?.connected == true) {
            TextButton(
                onClick = { onCheck { result -> message = result } },
                enabled = !busy,
                modifier = Modifier.testTag("demo_recheck"),
            ) { Text("Повторить проверку") }
        }
        // Also disabled while busy, so the dialog cannot close with a request in flight.
        TextButton(onClick = onDismiss, enabled = !busy) { Text("Закрыть") }
    }
}
