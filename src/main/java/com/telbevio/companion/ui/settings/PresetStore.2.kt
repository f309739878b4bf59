package com.telbevio.companion.ui.settings

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import com.telbevio.companion.ui.theme.montserrat
import com.telbevio.companion.ui.theme.neonAmber
import com.telbevio.companion.ui.theme.neonPanel
import com.telbevio.companion.ui.theme.orbitron
import com.telbevio.companion.ui.theme.textSecondary
import kotlinx.serialization.json.JsonElement

/** Плоская карта значений пресета (через [textToJson]) плюс капитал, если он задан в пресете. */
fun presetPayload(preset: SettingsPreset): Map<String, JsonElement> = buildMap {
    // Only PRESET_KEYS are sent, in that order; other keys in the preset are ignored.
    for (key in PRESET_KEYS) {
        val raw = preset.values[key] ?: continue
        // Keys with no field definition are skipped.
        val f = SETTING_FIELD_BY_KEY[key] ?: continue
        // A null from textToJson drops the key instead of sending it.
        textToJson(f, raw)?.let { put(key, it) }
    }
    // Capital goes in last, so it replaces any "tab_capital" value put by the loop above.
    preset.capital?.let { cap ->
        SETTING_FIELD_BY_KEY["tab_capital"]?.let { f ->
            textToJson(f, cap.toString())?.let { put("tab_capital", it) }
        }
    }
}

/** Диалог результата применения пресета. */
@Composable
fun PresetNoticeHost() {
    val notice by PresetStore.notice.collectAsState()
    // The dialog shows only while a notice is set.
    val text = notice ?: return
    // Both dismissal paths clear the notice, so the dialog closes.
    AlertDialog(
        onDismissRequest = { PresetStore.dismissNotice() },
        confirmButton = { TextButton(onClick = { PresetStore.dismissNotice() }) { Text("ОК") } },
        title = {
            Text(
                text = if (text.contains("кроме капитала")) "Набор применён без капитала"
                else "Набор не применился",
                color = neonAmber,
                style = TextStyle(fontSize = 15.sp, fontFamily = orbitron),
            )
        },
        text = {
            Text(
                text = text,
                color = textSecondary,
                style = TextStyle(fontSize = 13.sp, fontFamily = montserrat, lineHeight = 19.sp),
            )
        },
        containerColor = neonPanel,
    )
}
