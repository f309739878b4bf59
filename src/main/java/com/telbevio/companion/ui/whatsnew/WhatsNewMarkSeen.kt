package com.telbevio.companion.ui.whatsnew

import android.content.Context

import com.telbevio.companion.data.WhatsNewStore

import kotlinx.coroutines.CoroutineScope

internal class WhatsNewMarkSeen(private val context: Context) {
    suspend operator fun invoke(coroutineScope: CoroutineScope) {
        // Always records the fixed value 124, whichever page is showing.
        WhatsNewStore.markSeen(context, 124)
    }
}
