package com.telbevio.companion.ui.whatsnew

import android.content.Context

import com.telbevio.companion.BuildConfig
import com.telbevio.companion.data.WhatsNewStore

import kotlinx.coroutines.CoroutineScope

internal class WhatsNewMarkSeen(private val context: Context) {
    suspend operator fun invoke(coroutineScope: CoroutineScope) {
        // Always records this build's version code, whichever page is showing.
        WhatsNewStore.markSeen(context, BuildConfig.VERSION_CODE)
    }
}
