/*
 * Declares the preferences DataStore file that backs WhatsNewStore.
 */
package com.telbevio.companion.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.whatsNewDataStore by preferencesDataStore(name = "whats_new")
