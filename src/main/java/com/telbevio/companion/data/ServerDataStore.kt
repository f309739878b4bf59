/*
 * Provides the preferences DataStore, file "server_address", where ServerAddress persists its
 * settings.
 */
package com.telbevio.companion.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.serverDataStore by preferencesDataStore(name = "server_address")
