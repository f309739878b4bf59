package com.telbevio.companion.ui.modeling

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp
import com.telbevio.companion.ui.settings.PRESET_KEYS
import com.telbevio.companion.ui.settings.PresetStore
import com.telbevio.companion.ui.settings.SettingsPreset
import com.telbevio.companion.ui.theme.neonRed
import com.telbevio.companion.ui.theme.textMuted
import com.telbevio.companion.ui.theme.textSecondary

/**
 * Saves only the draft keys listed in PRESET_KEYS. Both capital values are stored only when the
 * checkbox is ticked and are null otherwise.
 */
@Composable
fun SaveModelingPresetDialog(draft: Map<String, String>, stored: List<SettingsPreset>, initialCapital: String? = null, onDismiss: () -> Unit) {
    val context = LocalContext.current; var name by remember { mutableStateOf("") }; var includeCapital by remember { mutableStateOf(false) }; var error by remember { mutableStateOf<String?>(null) }
    ModelingDialog("Сохранить в набор", { onDismiss() }) {
        // Caps the typed name at 120 characters. A numeric suffix for a duplicate name may make it
        // longer.
        Entry("Название набора", name, { name = it.take(120) }, KeyboardType.Text, tag = "preset-name")
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = includeCapital, onCheckedChange = { includeCapital = it })
            Text("Также сохранить капитал вкладки", color = textSecondary, fontSize = 12.sp)
        }
        // Shows the raw draft text, which is not yet validated.
        if (includeCapital) Text(
            "Лимит вкладки: ${draft["tab_capital"]} USDT; начальные деньги истории: ${initialCapital?.takeIf { it.isNotBlank() } ?: "не заданы"} USDT",
            color = textMuted,
            fontSize = 11.sp,
        )
        Text("Сохраняются пробные настройки, даже при сравнении с исходными. Бот продолжает работать со своими значениями.", color = textSecondary, fontSize = 12.sp)
        error?.let { Text(it, color = neonRed) }
        MiniButton("Сохранить набор", enabled = name.isNotBlank(), onClick = {
            val existing = stored.map { it.name }.toSet()
            val base = name.trim()
            // Append " (2)", " (3)", ... until the name no longer clashes with a stored preset
            var saveName = base
            var suffix = 2
            while (saveName in existing) saveName = "$base (${suffix++})"
            val capital = draft["tab_capital"]?.toDoubleOrNull()
            val candidate = SettingsPreset(
                id = java.util.UUID.randomUUID().toString(),
                name = saveName,
                settings = draft.filterKeys(PRESET_KEYS::contains),
                defaultTabCapital = capital.takeIf { includeCapital },
                createdAt = System.currentTimeMillis(),
                defaultInitialEquity = initialCapital.takeIf { includeCapital },
            )
            when {
                includeCapital && capital == null -> error = "Проверьте капитал вкладки"
                // capital!! cannot throw here, because a null capital already stopped at the
                // branch above. A tab capital of 0 passes this check.
                includeCapital && (!capital!!.isFinite() || capital < 0.0) -> error = "Проверьте капитал вкладки"
                // Initial money must parse and be strictly positive, unlike tab capital, which may
                // be 0.
                includeCapital && initialCapital?.toDoubleOrNull()?.let { it.isFinite() && it > 0.0 } != true ->
                    error = "Укажите начальные деньги в условиях моделирования"
                // Save runs only once every capital check passes. The dialog closes only when the
                // store reports success; otherwise the store's own error is shown.
                PresetStore.save(context, candidate) -> onDismiss()
                else -> error = PresetStore.storageError ?: "Не удалось сохранить набор"
            }
        })
    }
}
