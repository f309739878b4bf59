/*
 * Prepares push delivery once per entry into composition. The hosting activity is found by
 * unwrapping the context, and the notification permission prompt goes to that activity. The FCM
 * token travels through an asynchronous Firebase callback into local storage, then via a separate
 * IO coroutine to the bot repository.
 */
package com.telbevio.companion.ui.components

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.telbevio.companion.fcm.FcmTokenStore
import com.telbevio.companion.fcm.NotificationHelper
import kotlinx.coroutines.launch

/**
 * Request code echoed to the activity's permission-result callback; it only has to differ from the
 * other codes that activity uses.
 */
private const val REQ_POST_NOTIFICATIONS = 1001

/**
 * Регистрирует FCM-токен устройства на бэке для пуш-уведомлений.
 *
 * При каждом запуске:
 *  - гарантирует готовность канала уведомлений (ensureChannel);
 *  - запрашивает runtime-разрешение POST_NOTIFICATIONS (Android 13+), если ещё не выдано;
 *  - получает текущий FCM-токен, сохраняет его локально и шлёт бэку.
 */
@Composable
fun RegisterPushEffect() {
    val context = LocalContext.current
    val botRepo = rememberBotRepository()
    // Follows baseContext through wrappers; for example, a theme wrapper around the activity is
    // unwrapped in one step. A context with no activity underneath yields null, and then no
    // permission prompt is shown.
    val activity = remember(context) {
        var ctx: Context? = context
        var found: Activity? = null
        while (ctx is ContextWrapper) {
            if (ctx is Activity) { found = ctx; break }
            ctx = ctx.baseContext
        }
        found
    }

    LaunchedEffect(Unit) {
        NotificationHelper.ensureChannel(context)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            // The prompt is asynchronous, so the token fetch below goes ahead without waiting for
            // the user's answer.
            if (!granted && activity != null) {
                ActivityCompat.requestPermissions(
                    activity, arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_POST_NOTIFICATIONS
                )
            }
        }

        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) return@addOnCompleteListener
            val tk = task.result
            // A failed task or an empty token is dropped here, with no retry until the effect runs
            // again.
            if (!tk.isNullOrEmpty()) {
                FcmTokenStore.saveToken(context, tk)
                // Регистрируем токен на бэке в фоне, fire-and-forget
                kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
                    botRepo.registerDeviceToken(tk)
                }
            }
        }
    }
}
