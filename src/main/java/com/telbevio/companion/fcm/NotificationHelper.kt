package com.telbevio.companion.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import com.telbevio.companion.R

/** Канал пуш-уведомлений о сделках и событиях пар. */
object NotificationHelper {
    const val CHANNEL_ID = "telbevio_events"

    fun ensureChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(CHANNEL_ID, "События ботов", NotificationManager.IMPORTANCE_DEFAULT)
        channel.enableLights(true)
        channel.lightColor = context.getColor(R.color.notify_accent)
        manager.createNotificationChannel(channel)
    }
}
