package com.telbevio.companion.ui.modeling

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telbevio.companion.ui.settings.FieldKind
import com.telbevio.companion.ui.settings.SettingField
import com.telbevio.companion.ui.settings.settingStep
import com.telbevio.companion.ui.theme.neonAmber
import com.telbevio.companion.ui.theme.neonCyan
import com.telbevio.companion.ui.theme.textFaint
import com.telbevio.companion.ui.theme.textMuted
import com.telbevio.companion.ui.theme.textPrimary
import com.telbevio.companion.ui.theme.textSecondary
import com.telbevio.companion.ui.theme.montserrat
import com.telbevio.companion.ui.theme.shareTechMono
import java.math.BigDecimal
import kotlin.math.ceil
import kotlin.math.rint

// One editable setting: a label that toggles its hint when tapped, then either a
// switch or a numeric field with step buttons and, for bounded values, a slider.
@Composable
private fun SettingEditor(
    field: SettingField,
    value: String,
    changed: Boolean,
    modifier: Modifier,
    enabled: Boolean,
    labelLines: Int,
    onValue: (String) -> Unit,
) {
    // Tapping the label toggles the hint. This is kept only while the editor stays in composition.
    var help by remember { mutableStateOf(false) }
    Column(
        modifier.testTag("model-setting-${field.key}").border(
            1.dp,
            (if (changed) neonAmber else neonCyan).copy(alpha = .22f),
            RoundedCornerShape(10.dp),
        ).padding(8.dp),
        Arrangement.Top,
        Alignment.Start,
    ) {
        Text(
            field.label + if (field.suffix.isEmpty()) "" else " (${field.suffix})",
            Modifier.clickable { help = !help },
            color = textSecondary,
            fontSize = 12.sp,
            fontFamily = montserrat,
            maxLines = labelLines,
        )
        if (help) Text(field.hint, Modifier.padding(vertical = 5.dp), color = textMuted, fontSize = 10.sp)
        // Toggle values are kept as strings, and only "true" shows as on.
        if (field.kind == FieldKind.TOGGLE) Switch(
            checked = value == "true",
            onCheckedChange = { onValue(it.toString()) },
            enabled = enabled,
        )
        else Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // A null step result leaves the value unchanged.
            MiniButton(
                "\u2212", { modelingStep(field, value, -1)?.let(onValue) }, Modifier.width(36.dp),
                enabled,
                textSize = 22.sp,
            )
            // Raw keystrokes go straight to onValue with no parsing, so the value may hold text
            // that is not a number.
            BasicTextField(
                value = value,
                onValueChange = onValue,
                modifier = Modifier.weight(1f).heightIn(min = 36.dp).testTag("model-field-${field.key}"),
                enabled = enabled,
                textStyle = TextStyle(
                    color = if (changed) neonAmber else textPrimary,
                    fontSize = 23.sp,
                    fontFamily = shareTechMono,
                    textAlign = TextAlign.Center,
                ),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
                cursorBrush = SolidColor(neonCyan),
            )
            MiniButton(
                "+", { modelingStep(field, value, 1)?.let(onValue) }, Modifier.width(36.dp),
                enabled,
                textSize = 22.sp,
            )
        }
        // For integer fields the lower bound is rounded up and the upper bound rounded down, so
        // the slider only covers whole values. For example, min 0.5 and max 10.7 give a range of 1
        // to 10.
        val floor = (field.min ?: 0.0).let { minimum -> if (field.kind == FieldKind.INTEGER) ceil(minimum) else minimum }
        // With no max, the ceiling equals the floor, so the slider below is never shown.
        val ceiling = (field.max ?: floor).let { maximum -> if (field.kind == FieldKind.INTEGER) kotlin.math.floor(maximum) else maximum }
        val numeric = value.toDoubleOrNull()
        // The slider appears only when the text parses as a number and the range is non-empty.
        // Typed text that does not parse hides it without touching the value.
        if (numeric != null && ceiling > floor) {
            // Slider moves are snapped to the field's step with BigDecimal and clamped again,
            // because snapping can land just past an end. With step 0.1, a thumb at 0.30000001
            // becomes 3 × 0.1 = 0.3. Integer fields send whole numbers, and decimal fields send
            // plain text without trailing zeros.
            Slider(
                value = numeric.coerceIn(floor, ceiling).toFloat(),
                onValueChange = { selected ->
                    val step = settingStep(field)
                    val stepped = step.toBigDecimal() * rint(selected / step).toLong().toBigDecimal()
                    val bounded = stepped.max(floor.toBigDecimal()).min(ceiling.toBigDecimal())
                    onValue(if (field.kind == FieldKind.INTEGER) bounded.longValue().toString() else bounded.stripTrailingZeros().toPlainString())
                },
                modifier = Modifier.fillMaxWidth().height(30.dp),
                enabled = enabled,
                valueRange = floor.toFloat()..ceiling.toFloat(),
                thumb = { Box(Modifier.size(18.dp).shadow(5.dp, CircleShape, ambientColor = neonCyan, spotColor = neonCyan).background(neonCyan, CircleShape)) },
                track = {
                    val ratio = ((numeric - floor) / (ceiling - floor)).toFloat().coerceIn(0f, 1f)
                    Box(
                        Modifier.fillMaxWidth().height(4.dp).background(textFaint, RoundedCornerShape(2.dp)),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The filled part follows the typed value rather than the thumb. The ratio
                        // is clamped because typed text may lie outside the range.
                        Box(
                            Modifier
                                .fillMaxWidth(ratio)
                                .height(4.dp)
                                .background(neonCyan, RoundedCornerShape(2.dp)),
                        )
                    }
                },
                colors = SliderDefaults.colors(thumbColor = neonCyan, activeTrackColor = neonCyan, inactiveTrackColor = textFaint),
            )
        }
    }
}
