/*
 * Checks whether the device can verify its user and, if it can, shows the system biometric or
 * device-credential prompt; if it cannot, each entry point lets the user straight through.
 * deviceAuthAvailable is checked first. Then the hosting FragmentActivity is found by unwrapping
 * the Context, and promptBiometric shows a dialog built by promptInfo. confirmWithDeviceAuth runs
 * a single check before an action. LockScreen draws a full-screen lock, starts the prompt once
 * when it first appears, and keeps a flag that shows the button as loading while a prompt is up.
 */
package com.telbevio.companion.ui.lock

import android.content.Context
import android.content.ContextWrapper
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.telbevio.companion.ui.components.NeonBackground
import com.telbevio.companion.ui.components.NeonButton
import com.telbevio.companion.ui.components.NeonText
import com.telbevio.companion.ui.theme.Montserrat
import com.telbevio.companion.ui.theme.NeonCyan
import com.telbevio.companion.ui.theme.Orbitron
import com.telbevio.companion.ui.theme.TextPrimary
import com.telbevio.companion.ui.theme.TextSecondary

/*
 * Разблокировка приложения по отпечатку / лицу / PIN. Если на устройстве
 * ничего не настроено (или прибор недоступен) — пропускаем без фрикций.
 */

fun deviceAuthAvailable(context: Context): Boolean {
    val mgr = BiometricManager.from(context)
    // If canAuthenticate throws, the result falls back to BIOMETRIC_ERROR_UNSUPPORTED, so the
    // check counts as false instead of crashing; only BIOMETRIC_SUCCESS counts as available.
    val weak = runCatching { mgr.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) }.getOrDefault(BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED) == BiometricManager.BIOMETRIC_SUCCESS
    val cred = runCatching { mgr.canAuthenticate(BiometricManager.Authenticators.DEVICE_CREDENTIAL) }.getOrDefault(BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED) == BiometricManager.BIOMETRIC_SUCCESS
    // A weak biometric or a screen-lock PIN, pattern or password is enough on its own; when both
    // are false, callers skip authentication entirely.
    return weak || cred
}

/**
 * Walks the baseContext chain because the Context passed in may wrap the activity; returns null
 * when the chain reaches a non-wrapper context without meeting a FragmentActivity.
 */
private fun Context.findFragmentActivity(): FragmentActivity? {
    var ctx: Context? = this
    while (ctx is ContextWrapper) {
        if (ctx is FragmentActivity) return ctx
        ctx = ctx.baseContext
    }
    return null
}

/**
 * Callbacks run on the main thread through the activity's main executor. Only success and error
 * are handled: a non-matching biometric leaves the dialog open, while cancel, lockout or any other
 * error code ends the attempt through onFinalFailure.
 */
private fun promptBiometric(activity: FragmentActivity, onSuccess: () -> Unit, onFinalFailure: () -> Unit) {
    val executor = ContextCompat.getMainExecutor(activity)
    val callback = object : BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onSuccess()
        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) = onFinalFailure()
    }
    val prompt = BiometricPrompt(activity, executor, callback)
    /** Разрешает и биометрию, и код устройства. */
    val both = BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL
    // 1) пробуем биометрию с кодом устройства как запасным вариантом; 2) если
    // такая комбинация не поддерживается — только биометрия с кнопкой «Отмена»;
    // если и это не удалось — считаем авторизацию неудачной.
    try {
        // Device credential is allowed in this call, so no negative button is set, because the
        // builder rejects a negative button when DEVICE_CREDENTIAL is allowed.
        prompt.authenticate(promptInfo(both, withNegative = false))
    } catch (_: Throwable) {
        // The biometric-only fallback must have a cancel button; if this call throws as well, the
        // attempt is reported as a final failure.
        try { prompt.authenticate(promptInfo(BiometricManager.Authenticators.BIOMETRIC_WEAK, withNegative = true)) }
        catch (_: Throwable) { onFinalFailure() }
    }
}

/**
 * withNegative must be true exactly when DEVICE_CREDENTIAL is missing from authenticators,
 * otherwise build() throws; promptBiometric catches that exception.
 */
private fun promptInfo(authenticators: Int, withNegative: Boolean): BiometricPrompt.PromptInfo {
    val b = BiometricPrompt.PromptInfo.Builder()
        .setTitle("TelbeVio")
        .setSubtitle("Подтвердите, что это вы")
        .setAllowedAuthenticators(authenticators)
    if (withNegative) b.setNegativeButtonText("Отмена")
    return b.build()
}

/** Одноразовое подтверждение. */
fun confirmWithDeviceAuth(context: Context, onConfirmed: () -> Unit) {
    // With no usable authenticator, or with no FragmentActivity host, the action runs without
    // confirmation.
    if (!deviceAuthAvailable(context)) { onConfirmed(); return }
    val activity = context.findFragmentActivity() ?: run { onConfirmed(); return }
    // On error or cancel onConfirmed is never called, so the action is simply dropped.
    promptBiometric(activity, onConfirmed, onFinalFailure = { /* ничего до подтверждения */ })
}

/** Полноэкранный экран блокировки. Сам вызывает системную авторизацию. */
@Composable
fun LockScreen(onUnlocked: () -> Unit) {
    val context = LocalContext.current
    // Cached per Context instance so the wrapper chain is not walked on every recomposition.
    val activity = remember(context) { context.findFragmentActivity() }
    val attempting = remember { mutableStateOf(false) }

    // A local function shared by the auto-start effect and the button; it reads activity and
    // attempting from the enclosing composition.
    fun authenticate() {
        val act = activity
        // Same pass-through as confirmWithDeviceAuth: with no host activity or no authenticator,
        // the screen unlocks at once.
        if (act == null || !deviceAuthAvailable(context)) { onUnlocked(); return }
        attempting.value = true
        // attempting is cleared on both outcomes, so after an error or cancel the button stops
        // loading and can start a new prompt.
        promptBiometric(act, onSuccess = { attempting.value = false; onUnlocked() }, onFinalFailure = { attempting.value = false })
    }

    // Автозапуск при первом показе экрана блокировки.
    LaunchedEffect(Unit) { authenticate() }

    NeonBackground(glowEnabled = true) {
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Icon(Icons.Default.Lock, contentDescription = null, tint = NeonCyan, modifier = Modifier.size(44.dp))
            Spacer(Modifier.height(24.dp))
            NeonText("TELBEVIO", style = TextStyle(fontFamily = Orbitron, fontSize = 24.sp, letterSpacing = 5.sp, textAlign = TextAlign.Center), color = TextPrimary, glowColor = NeonCyan, glowRadius = 18.dp)
            Spacer(Modifier.height(14.dp))
            Text("Приложение заблокировано", color = TextSecondary, textAlign = TextAlign.Center, style = TextStyle(fontFamily = Montserrat, fontSize = 13.sp))
            Spacer(Modifier.height(36.dp))
            // The loading state follows attempting, which is true only while a prompt started here
            // is still showing.
            NeonButton(text = "РАЗБЛОКИРОВАТЬ", onClick = { authenticate() }, modifier = Modifier.widthIn(max = 360.dp), loading = attempting.value)
        }
    }
}
