package com.telbevio.companion.ui.modeling

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telbevio.companion.ui.theme.BgCard
import com.telbevio.companion.ui.theme.NeonAmber
import com.telbevio.companion.ui.theme.NeonCyan
import com.telbevio.companion.ui.theme.StatusError
import com.telbevio.companion.ui.theme.TextMuted
import com.telbevio.companion.ui.theme.TextPrimary
import com.telbevio.companion.ui.theme.TextSecondary

@Composable
private fun ConditionsEditor(
    vm: ModelingViewModel,
    state: ModelingState,
    onSelectPeriod: () -> Unit,
) {
    Text(
        "Период определяется сохранённой историей работы пары. Приближение и прокрутка графика меняют только просмотр. Исходные и пробные настройки рассчитываются на одинаковых ценах и начальных условиях.",
        color = TextSecondary,
        fontSize = 11.sp,
    )
    // The range line appears only when both chart ends are known; otherwise a waiting message is
    // shown. The step is shown in seconds, so a chartMaxStepMs of 90000 reads as "90 с".
    val scope = if (state.chartStart != null && state.chartEnd != null) {
        "${modelingTime(state.chartStart)} — ${modelingTime(state.chartEnd)}; ${state.chartPoints} цен; " +
            "наибольший шаг ${state.chartMaxStepMs / 1000} с"
    } else "Ждём график выбранной пары"
    Text(scope, color = NeonCyan, fontSize = 11.sp)
    Text(
        "Цены зафиксированы на время примерки. Новые наблюдения подключаются явным обновлением истории.",
        color = TextMuted,
        fontSize = 10.sp,
    )
    MiniButton("Обновить историю пары", vm::refreshChart)
    val history = state.history
    // A non-blank reason from the history always wins. A blank or missing reason falls back by
    // source: "archive" gets the pre-thinning note, and any other source, including a null
    // history, gets the unconfirmed-history note.
    val note = history?.reason?.takeIf { it.isNotBlank() }
        ?: if (state.history?.source == "archive") {
            "Используются наблюдения бота до прореживания. Движение между опросами, объёмы и очередь заявок неизвестны."
        } else {
            "Полная история не подтверждена. Старый график может содержать редкие точки и свечную подложку. По нему нельзя рассчитать результат за всё время работы бота."
        }
    Text(note, color = NeonAmber, fontSize = 10.sp)

    MiniButton("Загрузить текущие правила биржи", vm::loadRules)
    Text(
        state.rulesNote ?: "Укажите условия округления и минимумов. Текущие правила не подтверждают исторические.",
        color = NeonAmber,
        fontSize = 10.sp,
    )
    val labels = mapOf(
        "quantity_step" to "Шаг количества монет",
        "price_tick" to "Шаг цены",
        "cost_step" to "Шаг суммы покупки, USDT",
        "min_quantity" to "Минимум монет в заявке",
        "market_min_cost" to "Справочный минимум, USDT",
        "execution_min_cost" to "Минимум исполнения, USDT",
    )
    // These keys must match the ones in state.rules. A missing key shows as an empty field, and
    // each edit goes back under the same key.
    labels.forEach { (k, label) ->
        Entry(label, state.rules[k] ?: "", { vm.rule(k, it) })
    }
    Text(
        "Условное исполнение: покупка по следующей сохранённой цене; limit sell — по лимиту после последующей точки строго выше него. Объём и очередь неизвестны, частичные исполнения не восстанавливаются. Комиссия покупки Bybit — монетами, продажи — USDT.",
        color = TextMuted,
        fontSize = 11.sp,
    )
    Text(
        "Исходный снимок: ${state.updatedAt ?: "дата неизвестна"}",
        color = TextMuted,
        fontSize = 10.sp,
    )
}

@Composable
internal fun SaveModelingPresetDialog(
    vm: ModelingViewModel,
    state: ModelingState,
    onClose: () -> Unit,
    onSaved: () -> Unit,
) {
    // These values survive recomposition but reset each time the dialog leaves and re-enters
    // composition.
    var name by remember { mutableStateOf("") }
    var includeCapital by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onClose,
        containerColor = BgCard,
        title = { Text("Сохранить стратегию", color = TextPrimary) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it; error = "" },
                    singleLine = true,
                    label = { Text("Название") },
                    modifier = Modifier.fillMaxWidth(),
                )
                Text(
                    "В рабочий профиль записываются только проверенные проценты бота.",
                    color = TextSecondary,
                    fontSize = 11.sp,
                )
                // The first three parts are always checked. Only the capital share changes what is
                // saved, and the other two ignore toggles through a no-op callback.
                PresetPart("Общие параметры", true, {}, enabled = false)
                PresetPart("Шаг и минимум покупки за цикл", true, {})
                PresetPart("Целевая прибыль и защитный sell", true, {})
                PresetPart("Сумма покупки в процентах от капитала", includeCapital, { includeCapital = it })
                if (error.isNotBlank()) Text(error, color = StatusError, fontSize = 10.sp)
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    val n = name.trim()
                    if (n.isBlank()) error = "Введите название стратегии"
                    else {
                        // The name is trimmed first, so a name of only spaces is rejected here and
                        // never reaches the view model. If presetError throws, the previous error
                        // text stays.
                        vm.saveAsPreset(
                            n,
                            includeCapital,
                            onSaved,
                        ) { result -> runCatching { error = presetError(result) } }
                    }
                },
                enabled = !state.savingPreset,
            ) { Text("Сохранить", color = NeonCyan) }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("Закрыть", color = TextSecondary) } },
    )
}

@Composable
private fun PresetPart(label: String, checked: Boolean, onCheck: (Boolean) -> Unit, enabled: Boolean = true) {
    Row(
        Modifier.fillMaxWidth().clickable(enabled = enabled) { onCheck(!checked) },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The checkbox also checks enabled, so a disabled part cannot change through either the
        // row or the box.
        Checkbox(checked, { if (enabled) onCheck(it) }, enabled = enabled)
        Text(label, color = TextPrimary, fontSize = 11.sp)
    }
}
