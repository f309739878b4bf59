package com.telbevio.companion

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.fragment.app.FragmentActivity
import com.telbevio.companion.ui.components.RegisterPushEffect
import com.telbevio.companion.ui.lock.LockScreen
import com.telbevio.companion.ui.nav.TelbeVioNavHost
import com.telbevio.companion.ui.state.AppLock
import com.telbevio.companion.ui.theme.TelbeVioTheme
import kotlinx.coroutines.runBlocking

/**
 * Единственная Activity приложения. FragmentActivity — потому что системный
 * запрос биометрии (BiometricGate) живёт во фрагменте.
 */
class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Блокировка включается в «Безопасности» и хранится в SessionStore.
        AppLock.enabled = runBlocking { (application as TelbeVioApp).sessionStore.isBiometricEnabled() }
        setContent {
            TelbeVioTheme {
                // Заперто только на старте: включение блокировки в профиле не запирает сразу.
                var locked by rememberSaveable { mutableStateOf(AppLock.enabled) }
                if (locked) {
                    LockScreen(onUnlocked = { locked = false })
                } else {
                    TelbeVioNavHost()
                    RegisterPushEffect()
                }
            }
        }
    }
}
