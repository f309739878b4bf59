/*
 * Builds the profile sub-screens from Compose pieces. PersonalDataScreen and any other sub-screen
 * go through DetailScaffold, which draws a back link and a title over a scrolling neon backdrop
 * and wraps the screen's content so its text can be selected. BiometricToggleCard reads the
 * sign-in lock setting from the session store's flow and writes each change two ways: at once to
 * AppLock.enabled, and later to the store in a coroutine. ProfileNavButton is a standalone
 * tappable row for profile menus, with an optional tint and a count badge.
 */
package com.telbevio.companion.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telbevio.companion.ui.components.NeonBackground
import com.telbevio.companion.ui.components.rememberSessionStore
import com.telbevio.companion.ui.lock.deviceAuthAvailable
import com.telbevio.companion.ui.state.AppLock
import com.telbevio.companion.ui.theme.Montserrat
import com.telbevio.companion.ui.theme.NeonAmber
import com.telbevio.companion.ui.theme.NeonCyan
import com.telbevio.companion.ui.theme.Orbitron
import com.telbevio.companion.ui.theme.TextMuted
import com.telbevio.companion.ui.theme.TextPrimary
import com.telbevio.companion.ui.theme.TextSecondary
import kotlinx.coroutines.launch

/** "ЛИЧНЫЕ ДАННЫЕ" sub-screen. */
@Composable
fun PersonalDataScreen(padding: PaddingValues, onBack: () -> Unit) {
    // The API keys card becomes the scaffold's content, so its text sits inside the scaffold's
    // SelectionContainer.
    DetailScaffold("ЛИЧНЫЕ ДАННЫЕ", padding, onBack) {
        ApiKeysCard()
    }
}

/** Full-screen sub-screen scaffold (neon backdrop, back link, title, content). */
@Composable
internal fun DetailScaffold(
    title: String,
    padding: PaddingValues,
    onBack: () -> Unit,
    content: @Composable () -> Unit,
) {
    // The caller's padding comes before verticalScroll, so scrolled content stays inside those
    // insets. The 28/24 dp padding comes after it, so those margins scroll along with the content.
    NeonBackground() {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 28.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Only the back link and title are held to 420 dp. The parent's centre alignment puts
            // this narrow block in the middle on wide screens.
            Column(modifier = Modifier.widthIn(max = 420.dp).fillMaxWidth()) {
                Text(
                    "←  Назад",
                    color = NeonCyan,
                    style = TextStyle(fontSize = 14.sp, fontFamily = Montserrat),
                    modifier = Modifier
                        .clickable { onBack() }
                        .padding(vertical = 4.dp),
                )
                Spacer(Modifier.height(18.dp))
                Text(
                    title,
                    color = NeonCyan,
                    style = TextStyle(fontSize = 18.sp, fontFamily = Orbitron, letterSpacing = 4.sp),
                )
            }
            Spacer(Modifier.height(24.dp))
            // Content text is selectable.
            SelectionContainer { content() }
            Spacer(Modifier.height(40.dp))
        }
    }
}

/** Biometric sign-in switch with an inline error line. */
@Composable
internal fun BiometricToggleCard() {
    val store = rememberSessionStore()
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // Until the store's flow emits, the switch shows off, even when the stored setting is on.
    val bioEnabled by store.biometricEnabledFlow.collectAsState(initial = false)
    // The error message lives only in remembered state. It survives recomposition, but it is never
    // persisted.
    var bioError by remember { mutableStateOf<String?>(null) }
    Column(modifier = Modifier.widthIn(max = 420.dp).fillMaxWidth()) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "ВХОД ПО ОТПЕЧАТКУ",
                    color = TextMuted,
                    style = TextStyle(fontSize = 9.sp, fontFamily = Orbitron, letterSpacing = 3.sp),
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    "Спрашивать отпечаток или PIN при входе",
                    color = TextSecondary,
                    style = TextStyle(fontSize = 12.sp, fontFamily = Montserrat),
                )
            }
            Spacer(Modifier.width(12.dp))
            // The checked state comes only from the store's flow and not from local state. The
            // switch therefore moves only after the store emits the written value. A refused
            // enable writes nothing, so the switch stays off.
            Switch(
                checked = bioEnabled,
                onCheckedChange = { want ->
                    bioError = null
                    if (want) {
                        // Only turn the lock on when the phone can actually authenticate.
                        if (deviceAuthAvailable(ctx)) {
                            // The AppLock flag changes right away, on the UI thread. The persisted
                            // value follows asynchronously, so for a moment the two can differ.
                            AppLock.enabled = true
                            scope.launch { store.setBiometricEnabled(true) }
                        } else {
                            // When device authentication is unavailable, neither AppLock nor the
                            // store is touched; the only change is this message.
                            bioError = "На телефоне не настроен отпечаток или PIN. " +
                                "Сначала добавьте их в настройках телефона, потом включите здесь."
                        }
                    } else {
                        // Turning the lock off needs no device-auth check. It clears the flag and
                        // then persists false.
                        AppLock.enabled = false
                        scope.launch { store.setBiometricEnabled(false) }
                    }
                },
                colors = SwitchDefaults.colors(
                    checkedTrackColor = NeonCyan.copy(alpha = 0.55f),
                    checkedThumbColor = TextPrimary,
                    uncheckedTrackColor = TextMuted.copy(alpha = 0.25f),
                    uncheckedThumbColor = TextMuted,
                ),
            )
        }
        // Every toggle clears the message first, so a stale error never outlives the next change
        // attempt.
        bioError?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = NeonAmber, style = TextStyle(fontSize = 12.sp, fontFamily = Montserrat))
        }
    }
}

/** Neon row that navigates to a sub-screen, with an optional [badge] count
 *  and [highlight] tint. Thin lines are drawn along its top and bottom edges. */
@Composable
fun ProfileNavButton(title: String, subtitle: String, onClick: () -> Unit, highlight: Boolean = false, badge: Int = 0) {
    // Modifier order matters here. The clip comes first, so the tint and the click ripple both get
    // rounded corners. The padding comes last, so the edge lines span the full width, padding
    // included.
    Column(
        modifier = Modifier
            .widthIn(max = 420.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(if (highlight) NeonAmber.copy(alpha = 0.06f) else Color.Transparent)
            .clickable { onClick() }
            .drawBehind {
                val line = NeonCyan.copy(alpha = 0.20f)
                // The bottom line starts one pixel above the height so it stays inside the clipped
                // bounds. For a row 60 px tall, it covers y from 59 to 60.
                drawRect(line, topLeft = Offset(0f, size.height - 1f), size = Size(size.width, 1f))
                drawRect(line, topLeft = Offset(0f, 0f), size = Size(size.width, 1f))
            }
            .padding(horizontal = if (highlight) 12.dp else 4.dp, vertical = 18.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                title,
                modifier = Modifier.weight(1f),
                color = if (highlight) NeonAmber else NeonCyan,
                style = TextStyle(fontSize = 13.sp, fontFamily = Orbitron, letterSpacing = 2.sp),
            )
            // The badge appears only for counts above zero; zero and negative counts hide it.
            if (badge > 0) {
                Text(
                    badge.toString(),
                    color = Color.Black,
                    style = TextStyle(fontSize = 11.sp, fontFamily = Montserrat),
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(NeonAmber)
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                )
            }
        }
        Spacer(Modifier.height(4.dp))
        Text(subtitle, color = TextSecondary, style = TextStyle(fontSize = 12.sp, fontFamily = Montserrat))
    }
}
