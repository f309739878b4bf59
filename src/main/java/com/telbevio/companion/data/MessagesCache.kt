/*
 * Persists a notification list as one JSON string under a single key in a preferences DataStore
 * and reads it back. save trims the list to MAX_CACHED entries and encodes it with the shared
 * ApiClient.json; load decodes that key with the same list serializer. Both swallow every failure:
 * reading then yields an empty list, and writing leaves the stored value unchanged.
 */
package com.telbevio.companion.data

import android.content.Context

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import com.telbevio.companion.data.api.ApiClient
import com.telbevio.companion.data.api.NotificationItemDto

import kotlinx.coroutines.flow.first
import kotlinx.serialization.builtins.ListSerializer

/**
 * A top-level delegate, so every MessagesCache instance shares this one store named
 * messages_cache.
 */
private val Context.messagesDataStore by preferencesDataStore(name = "messages_cache")

/** Last-seen notifications list persisted to disk. */
class MessagesCache(private val context: Context) {
    private val key = stringPreferencesKey("messages_json")

    suspend fun load(): List<NotificationItemDto> {
        val prefs = try {
            context.messagesDataStore.data.first()
        } catch (_: Throwable) {
            return emptyList()
        }
        val raw = prefs[key] ?: return emptyList()
        return try {
            ApiClient.json.decodeFromString(ListSerializer(NotificationItemDto.serializer()), raw)
        } catch (_: Throwable) {
            emptyList()
        }
    }

    suspend fun save(items: List<NotificationItemDto>) {
        try {
            // take keeps the head of the list, so a 350-item list stores only its first 200
            // entries.
            val capped = items.take(MAX_CACHED)
            val raw = ApiClient.json.encodeToString(
                ListSerializer(NotificationItemDto.serializer()),
                capped,
            )
            context.messagesDataStore.edit { it[key] = raw }
        } catch (_: Throwable) {
            // best-effort
        }
    }

    companion object {
        const val MAX_CACHED = 200
    }
}
