/*
 * Renders the registration form and ties each text field to a writable property on
 * RegisterViewModel, calling resetError on every edit. The view model's state flow drives the
 * screen: Loading disables the inputs, Error shows its message above the submit button, and
 * Success triggers onRegisterSuccess from an effect. The submit button calls vm.submit. The
 * instruction button sets a local flag that shows InstructionModal on top of the scrolling form,
 * and SectionLabel styles the Bybit heading.
 */
package com.telbevio.companion.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
import com.telbevio.companion.ui.referral.ReferralCard
import com.telbevio.companion.ui.theme.montserrat
import com.telbevio.companion.ui.theme.neonCyan
import com.telbevio.companion.ui.theme.neonPink
import com.telbevio.companion.ui.theme.neonRed
import com.telbevio.companion.ui.theme.orbitron
import com.telbevio.companion.ui.theme.textPrimary

/** Экран регистрации: логин, пароль, реферальный код,
 *  Bybit API Key/Secret (обязательно), кнопка-инструкция, регистрация. */
@Composable
fun RegisterScreen(
    onRegisterSuccess: () -> Unit,
    onBackToLogin: () -> Unit,
) {
    val authRepo = rememberAuthRepository()
    // viewModel returns the instance already stored for this owner, so the factory and authRepo
    // are used only when the view model is first created, and field values survive recomposition.
    val vm: RegisterViewModel = viewModel(factory = RegisterViewModel.Factory(authRepo))
    // collectAsState turns the flow into Compose state, so each new RegisterState recomposes the
    // whole form.
    val state by vm.state.collectAsState()
    // This flag is local UI state held with remember, separate from the view model, and only
    // controls whether the instruction modal is shown.
    var instructionOpen by remember { mutableStateOf(false) }

    // Because the key is the state itself, the effect restarts only when state changes, so one
    // move to Success fires the navigation callback once rather than on every recomposition.
    LaunchedEffect(state) {
        if (state is RegisterState.Success) onRegisterSuccess()
    }

    // Every field and secondary button uses this flag to block edits while a request is running.
    // The submit button receives it as loading instead.
    val busy = state is RegisterState.Loading

    NeonBackground(animated = true) {
        // verticalScroll comes before padding, so the padding is part of the scrolled content and
        // the form can still scroll on short screens.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 36.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            // Бренд (Montserrat 200).
            NeonText(
                text = "TELBEVIO",
                color = textPrimary,
                style = TextStyle(
                    fontFamily = montserrat,
                    fontWeight = FontWeight.ExtraLight,
                    fontSize = 24.sp,
                    letterSpacing = 8.sp,
                    textAlign = TextAlign.Center,
                ),
                glowRadius = 18.dp,
                glowColor = neonCyan,
            )

            Spacer(Modifier.height(36.dp))

            // Заголовок (Orbitron).
            Text(
                text = "РЕГИСТРАЦИЯ",
                color = neonCyan,
                style = TextStyle(
                    fontFamily = orbitron,
                    fontSize = 14.sp,
                    letterSpacing = 5.sp,
                ),
            )

            Spacer(Modifier.height(20.dp))

            // One shared width cap keeps every field and button at most 420dp wide on large
            // screens. The centred column keeps them aligned.
            val fieldMax = Modifier.widthIn(max = 420.dp)

            // --- ПОЛЯ: логин, пароль ---
            NeonTextField(
                value = vm.login,
                onValueChange = { vm.login = it; vm.resetError() },
                placeholder = "Логин",
                modifier = fieldMax,
                enabled = !busy,
            )
            Spacer(Modifier.height(10.dp))
            NeonTextField(
                value = vm.password,
                onValueChange = { vm.password = it; vm.resetError() },
                placeholder = "Пароль",
                modifier = fieldMax,
                isPassword = true,
                enabled = !busy,
            )

            Spacer(Modifier.height(22.dp))

            // --- РЕФЕРАЛЬНЫЙ КОД ---
            ReferralCard(fieldMax, false)

            Spacer(Modifier.height(18.dp))

            // --- BYBIT (ОБЯЗАТЕЛЬНО) ---
            SectionLabel("BYBIT — обязательно")

            Spacer(Modifier.height(8.dp))

            // The Bybit key and secret use the same pattern as login and password: write to the
            // view model, then clear any shown error.
            NeonTextField(
                value = vm.bybitApiKey,
                onValueChange = { vm.bybitApiKey = it; vm.resetError() },
                placeholder = "Bybit API Key",
                modifier = fieldMax,
                enabled = !busy,
            )
            Spacer(Modifier.height(10.dp))
            // isPassword is set for the secret as it is for the password, and left unset for the
            // key.
            NeonTextField(
                value = vm.bybitSecret,
                onValueChange = { vm.bybitSecret = it; vm.resetError() },
                placeholder = "Bybit API Secret",
                modifier = fieldMax,
                isPassword = true,
                enabled = !busy,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = "Ключ «Чтение и запись» с торговлей на споте, без вывода и без привязки к IP. Как создать — кнопка «Инструкция» ниже. Сервер проверит ключ сразу.",
                color = textPrimary.copy(alpha = 0.6f),
                textAlign = TextAlign.Center,
                modifier = fieldMax,
                style = TextStyle(fontFamily = montserrat, fontSize = 11.sp),
            )

            Spacer(Modifier.height(26.dp))

            // --- ИНСТРУКЦИЯ (модалка) ---
            NeonButton(
                text = "🕒  ИНСТРУКЦИЯ",
                onClick = { instructionOpen = true },
                modifier = fieldMax,
                enabled = !busy,
            )

            Spacer(Modifier.height(14.dp))

            // The error block and its spacer appear only in the Error state, so the submit button
            // moves down while a message is showing.
            if (state is RegisterState.Error) {
                // An explicit cast is needed because state is a delegated property, which Kotlin
                // cannot smart-cast after the is check.
                Text(
                    text = (state as RegisterState.Error).message,
                    color = neonRed,
                    textAlign = TextAlign.Center,
                    style = TextStyle(fontFamily = montserrat, fontSize = 12.sp, letterSpacing = 0.5.sp),
                )
                Spacer(Modifier.height(12.dp))
            }

            // --- РЕГИСТРАЦИЯ + вернуться к входу ---
            NeonButton(
                text = "ЗАРЕГИСТРИРОВАТЬСЯ",
                onClick = vm::submit,
                modifier = fieldMax,
                loading = busy,
            )
            Spacer(Modifier.height(16.dp))
            // Going back to login is blocked while busy, so the screen cannot be left in the
            // middle of a submit.
            NeonButton(
                text = "У МЕНЯ УЖЕ ЕСТЬ АККАУНТ",
                onClick = onBackToLogin,
                modifier = fieldMax,
                enabled = !busy,
            )
            Spacer(Modifier.height(32.dp))
        }
    }

    // The modal is placed outside NeonBackground and the scrolling column, so it does not scroll
    // with the form. Dismissing it clears the flag.
    if (instructionOpen) {
        InstructionModal(onDismiss = { instructionOpen = false })
    }
}

/**
 * Small heading for form sections, drawn in neonPink with Orbitron at 10sp and wide letter
 * spacing.
 */
@Composable
private fun SectionLabel(text: String) {
    Text(
        text = text,
        color = neonPink,
        style = TextStyle(fontFamily = orbitron, fontSize = 10.sp, letterSpacing = 3.sp),
    )
}
