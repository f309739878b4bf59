/*
 * Renders the login form and connects it to a LoginViewModel built from the remembered auth
 * repository. The fields and the checkbox read and write the view model's login, password and
 * rememberMe properties directly. The screen collects the view model's state and uses it to choose
 * what to show. While the state is Loading, the inputs and the registration button are disabled.
 * An Error state shows its message above the submit button, and a Success state triggers the
 * onLoginSuccess callback. Prefill runs once when the screen first enters composition.
 */
package com.telbevio.companion.ui.auth

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telbevio.companion.ui.components.NeonBackground
import com.telbevio.companion.ui.components.NeonButton
import com.telbevio.companion.ui.components.NeonText
import com.telbevio.companion.ui.components.NeonTextField
import com.telbevio.companion.ui.components.rememberAuthRepository
import com.telbevio.companion.ui.theme.Montserrat
import com.telbevio.companion.ui.theme.NeonCyan
import com.telbevio.companion.ui.theme.NeonRed
import com.telbevio.companion.ui.theme.Orbitron
import com.telbevio.companion.ui.theme.TextMuted
import com.telbevio.companion.ui.theme.TextPrimary

/**
 * onLoginSuccess is called from an effect once the state becomes Success. onGoRegister is wired
 * straight to the registration button, so all navigation is left to the caller.
 */
@Composable
fun LoginScreen(
    onLoginSuccess: () -> Unit,
    onGoRegister: () -> Unit,
) {
    val authRepo = rememberAuthRepository()
    // viewModel() returns the instance already held by the current ViewModelStoreOwner if one
    // exists. The factory, with this authRepo, is only used the first time the view model is
    // created, so recompositions and configuration changes keep the same view model and its state.
    val vm: LoginViewModel = viewModel(factory = LoginViewModel.Factory(authRepo))
    // collectAsState makes the composable recompose on every new state value. The delegate also
    // means state must be cast explicitly further down.
    val state by vm.state.collectAsState()
    val context = LocalContext.current

    // Keyed on Unit, this effect starts once when the screen enters composition and does not rerun
    // on recomposition. Prefill therefore does not overwrite what the user has typed.
    LaunchedEffect(Unit) { vm.prefill(context) }
    // Keyed on state, this effect restarts only when the state value changes, not on every
    // recomposition. Reaching Success therefore triggers one navigation call per transition.
    LaunchedEffect(state) {
        if (state is LoginState.Success) onLoginSuccess()
    }

    NeonBackground(glowEnabled = true) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 28.dp, vertical = 48.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            NeonText(
                text = "TELBEVIO",
                style = TextStyle(
                    fontFamily = Montserrat,
                    fontWeight = FontWeight.ExtraLight,
                    fontSize = 28.sp,
                    letterSpacing = 10.sp,
                    textAlign = TextAlign.Center,
                ),
                color = TextPrimary,
                glowColor = NeonCyan,
                glowRadius = 22.dp,
            )
            Spacer(modifier = Modifier.height(56.dp))

            Text(
                text = "ВХОД",
                color = NeonCyan,
                style = TextStyle(
                    fontFamily = Orbitron,
                    fontSize = 14.sp,
                    letterSpacing = 6.sp,
                ),
            )
            Spacer(modifier = Modifier.height(24.dp))

            // Each keystroke updates the view model and clears any error, so a stale message
            // disappears as soon as the user edits.
            NeonTextField(
                value = vm.login,
                onValueChange = { vm.login = it; vm.resetError() },
                placeholder = "Логин",
                modifier = Modifier.widthIn(max = 380.dp),
                enabled = state !is LoginState.Loading,
            )
            Spacer(modifier = Modifier.height(14.dp))
            NeonTextField(
                value = vm.password,
                onValueChange = { vm.password = it; vm.resetError() },
                placeholder = "Пароль",
                modifier = Modifier.widthIn(max = 380.dp),
                isPassword = true,
                enabled = state !is LoginState.Loading,
            )

            Spacer(modifier = Modifier.height(14.dp))
            // The whole row is clickable and flips rememberMe, so tapping the label text toggles
            // the option as well as tapping the checkbox. The row's click handler and the
            // Checkbox's onCheckedChange both write rememberMe, and both are disabled during
            // Loading.
            Row(
                modifier = Modifier
                    .widthIn(max = 380.dp)
                    .fillMaxWidth()
                    .clickable(enabled = state !is LoginState.Loading) {
                        vm.rememberMe = !vm.rememberMe
                    }
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Checkbox(
                    checked = vm.rememberMe,
                    onCheckedChange = { vm.rememberMe = it },
                    enabled = state !is LoginState.Loading,
                    colors = CheckboxDefaults.colors(
                        checkedColor = NeonCyan,
                        uncheckedColor = TextMuted,
                        checkmarkColor = Color(0xFF0B1118),
                    ),
                )
                Column {
                    Text(
                        text = "Запомнить меня",
                        style = TextStyle(
                            fontFamily = Montserrat,
                            fontSize = 13.sp,
                            letterSpacing = 0.3.sp,
                        ),
                        color = TextPrimary,
                    )
                    // This subtitle tells the user what rememberMe does: the login will be
                    // restored automatically without showing this screen.
                    Text(
                        text = "Вход будет восстанавливаться сам, без этого экрана",
                        style = TextStyle(
                            fontFamily = Montserrat,
                            fontSize = 10.sp,
                            letterSpacing = 0.2.sp,
                        ),
                        color = TextMuted,
                        modifier = Modifier.alpha(0.75f),
                    )
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            // The explicit cast below is needed because state is a delegated property, and Kotlin
            // cannot smart-cast a delegated property after the is check.
            if (state is LoginState.Error) {
                Text(
                    text = (state as LoginState.Error).message,
                    style = TextStyle(
                        fontFamily = Montserrat,
                        fontSize = 12.sp,
                        letterSpacing = 0.5.sp,
                    ),
                    color = NeonRed,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.alpha(0.95f),
                )
                // The extra spacer appears only together with the message, so the layout spacing
                // stays unchanged when there is no error.
                Spacer(modifier = Modifier.height(12.dp))
            }

            // Submit receives the context just as prefill does. While Loading, this button gets
            // loading = true instead of being disabled through enabled.
            NeonButton(
                text = "ВОЙТИ",
                onClick = { vm.submit(context) },
                modifier = Modifier.widthIn(max = 380.dp),
                loading = state is LoginState.Loading,
            )

            Spacer(modifier = Modifier.height(28.dp))
            // Registration is disabled during Loading so the user cannot leave the screen while a
            // login request is in progress.
            NeonButton(
                text = "РЕГИСТРАЦИЯ",
                onClick = onGoRegister,
                modifier = Modifier.widthIn(max = 380.dp),
                enabled = state !is LoginState.Loading,
            )

            Spacer(modifier = Modifier.height(8.dp))
            // This hint sits under the registration button and points the user to it when they
            // have no account.
            Text(
                text = "Нет аккаунта — заведи его кнопкой выше",
                style = TextStyle(
                    fontFamily = Montserrat,
                    fontSize = 11.sp,
                    letterSpacing = 0.3.sp,
                    textAlign = TextAlign.Center,
                ),
                color = TextMuted,
                modifier = Modifier.alpha(0.7f),
            )
        }
    }
}
