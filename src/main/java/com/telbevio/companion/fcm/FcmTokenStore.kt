package com.telbevio.companion.fcm

import android.content.Context

/** Последний FCM-токен устройства, сохранённый локально. */
object FcmTokenStore {
    private const val PREFS = "fcm"
    private const val KEY_TOKEN = "token"

    fun saveToken(context: Context, token: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_TOKEN, token).apply()
    }
}
