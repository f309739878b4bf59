/*
 * Keeps the last app version whose changelog was shown, in the whats_new preferences DataStore.
 */
package com.telbevio.companion.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import kotlinx.coroutines.flow.first

/** Последняя версия приложения, для которой «Что нового» уже показано. */
object WhatsNewStore {
    private val SEEN_VERSION = intPreferencesKey("seen_version")

    /**
     * Reads one snapshot of the stored data, which is null until markSeen has run once.
     */
    suspend fun seenVersion(context: Context): Int? =
        context.whatsNewDataStore.data.first()[SEEN_VERSION]

    suspend fun markSeen(context: Context, version: Int) {
        context.whatsNewDataStore.edit { it[SEEN_VERSION] = version }
    }
}
