/*
 * Wraps OutlinedTextField as a single-line, full-width input using the app's fonts and neon border
 * colours. The caller owns the text through value and onValueChange. The placeholder is shown in
 * muted colour while the value is empty, and the shape is fixed at 12dp rounded corners.
 */
package com.telbevio.companion.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telbevio.companion.ui.theme.CyanOutline
import com.telbevio.companion.ui.theme.Montserrat
import com.telbevio.companion.ui.theme.NeonCyan
import com.telbevio.companion.ui.theme.TextMuted
import com.telbevio.companion.ui.theme.TextPrimary

/** Однострочное поле ввода в неоновой рамке; [isPassword] скрывает ввод. */
@Composable
fun NeonTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String = "",
    modifier: Modifier = Modifier,
    isPassword: Boolean = false,
    enabled: Boolean = true,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    // The field holds no text of its own: typing calls onValueChange, and the field shows whatever
    // value the caller passes back. With isPassword, the text is masked only on screen while the
    // value stays plain, and the keyboard type is forced to Password, overriding keyboardType.
    // When enabled is false, the text turns TextMuted. The caller's modifier comes before
    // fillMaxWidth.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        singleLine = true,
        placeholder = { Text(placeholder, color = TextMuted, style = TextStyle(fontFamily = Montserrat, fontSize = 14.sp)) },
        textStyle = TextStyle(fontFamily = Montserrat, fontSize = 15.sp, color = TextPrimary),
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (isPassword) KeyboardType.Password else keyboardType),
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = NeonCyan,
            unfocusedBorderColor = CyanOutline,
            cursorColor = NeonCyan,
            focusedTextColor = TextPrimary,
            unfocusedTextColor = TextPrimary,
            disabledTextColor = TextMuted,
        ),
    )
}
