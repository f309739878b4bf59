/*
 * Polls the server for whether futures trading is open and renders a button that switches to it.
 * loadFuturesAccess caps one request with a timeout, and FuturesAccessSwitch calls it in an
 * endless loop every 15 seconds while keeping availability, checking and error text in Compose
 * state. FuturesToggle only draws that state.
 */
package com.telbevio.companion.ui.futures

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telbevio.companion.data.ApiResult
import com.telbevio.companion.data.ServerAddress
import com.telbevio.companion.data.api.FuturesOverview
import com.telbevio.companion.ui.components.NeonButton
import com.telbevio.companion.ui.theme.neonAmber
import com.telbevio.companion.ui.theme.textSecondary

import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * If load does not finish within timeoutMillis it is cancelled and an Error with code 0 is
 * returned instead, so a hung request is reported like a failed one.
 */
internal suspend fun loadFuturesAccess(
    load: suspend () -> ApiResult<FuturesOverview>,
    timeoutMillis: Long = 15000L
): ApiResult<FuturesOverview> =
    withTimeoutOrNull(timeoutMillis) {
        load()
    } ?: ApiResult.Error("Сервер не ответил вовремя. Подключение будет проверено повторно.", 0)

/**
 * Каждые 15 секунд запрашивает у сервера доступность фьючерсов и показывает переключатель.
 *
 * На устройстве владельца переключатель доступен сразу и не сбрасывается при ошибке запроса.
 */
@Composable
fun FuturesAccessSwitch(
    load: suspend () -> ApiResult<FuturesOverview>,
    onSwitch: () -> Unit,
) {
    val context = LocalContext.current
    // On the owner device availability starts as true, so the button is usable before the first
    // reply arrives.
    val ownerDevice = remember { ServerAddress.isOwnerDevice(context) }
    // These three values are keyed on load, so a different load function resets them, while retry
    // is not keyed.
    var available by remember(load) { mutableStateOf<Boolean?>(if (ownerDevice) true else null) }
    var checking by remember(load) { mutableStateOf(true) }
    var error by remember(load) { mutableStateOf<String?>(null) }
    var retry by remember { mutableIntStateOf(0) }

    // Bumping retry cancels the running loop, including its 15-second wait, and starts a fresh
    // request at once.
    LaunchedEffect(load, retry) {
        checking = true
        while (true) {
            when (val result = loadFuturesAccess(load)) {
                is ApiResult.Success -> {
                    available = result.data.available
                    error = null
                }
                is ApiResult.Error -> {
                    // The owner device keeps its last known availability on error, while other
                    // devices fall back to unknown, which disables the button.
                    if (!ownerDevice) available = null
                    error = result.message
                }
            }
            // checking is false only during the wait between two requests.
            checking = false
            delay(15000L)
            checking = true
        }
    }

    // Once available is true, checking is passed as false, so later polls show no spinner or
    // status line.
    FuturesToggle(
        futuresEnabled = available,
        calculatorEnabled = false,
        checking = checking && available != true,
        error = error,
        onRetry = { retry++ },
        onFuturesSelected = onSwitch
    )
}

/**
 * Переключатель на фьючерсы: доступен, когда сервер их открыл ([futuresEnabled] = true);
 * null — доступность ещё неизвестна.
 */
@Composable
fun FuturesToggle(
    futuresEnabled: Boolean?,
    calculatorEnabled: Boolean,
    checking: Boolean,
    error: String?,
    onRetry: () -> Unit,
    onFuturesSelected: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        NeonButton(
            "Фьючерсы",
            onClick = onFuturesSelected,
            enabled = futuresEnabled == true,
            loading = checking,
            modifier = Modifier.testTag("futures_switch"),
        )
        // The checking text takes priority, and null availability while not checking shows no
        // status line.
        when {
            checking -> Text("Проверяем доступность фьючерсов…", color = textSecondary, fontSize = 13.sp)
            futuresEnabled == false -> Text("Фьючерсы пока недоступны", color = textSecondary, fontSize = 13.sp)
        }
        error?.let {
            Text(it, color = neonAmber, fontSize = 13.sp)
            TextButton(onClick = onRetry, modifier = Modifier.testTag("futures_retry")) { Text("Повторить") }
        }
    }
}
