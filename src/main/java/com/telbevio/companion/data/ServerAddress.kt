package com.telbevio.companion.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * Resolves which server this device talks to.
 *
 * [kind] and [isOwnerDevice] read DataStore once (blocking) and answer from an
 * in-memory cache after that, kept in step by [choose] / [reset] / [rememberOwner].
 */
object ServerAddress {

    /** The default base URL, used when nothing else is configured. */
    val default: String = "https://app-host.example/"

    /** Base URL used by the tunnel server kind. */
    private const val TUNNEL: String = "https://relay-host.example/"

    /** Base URL used by the desktop server kind. */
    private const val DESKTOP: String = "https://relay-host.example/"

    /** The last URL returned by [current]. */
    @Volatile var lastUsed: String = default
        private set

    // -- in-memory cache, hydrated once from DataStore.

    @Volatile private var cachedOwner: Boolean? = null
    @Volatile private var cachedKind: ServerKind? = null
    @Volatile private var cachedCustom: String = ""

    private val KEY_OWNER: Preferences.Key<Boolean> = booleanPreferencesKey("owner_device")
    private val KEY_KIND: Preferences.Key<String> = stringPreferencesKey("server_kind")
    private val KEY_CUSTOM: Preferences.Key<String> = stringPreferencesKey("custom_url")
    private val KEY_LEGACY: Preferences.Key<String> = stringPreferencesKey("base_url")

    /** Whether this phone belongs to the owner. Remembered once; answered from the cache after that. */
    fun isOwnerDevice(context: Context): Boolean =
        cachedOwner ?: run {
            // The first call blocks its thread until DataStore returns a snapshot. Later calls
            // read the cache and never touch disk.
            val prefs = runBlocking { context.serverDataStore.data.first() }
            val owner = prefs[KEY_OWNER] ?: false
            cachedOwner = owner
            owner
        }

    /** Remember, off the main thread, whether this phone belongs to the owner. */
    suspend fun rememberOwner(context: Context, owner: Boolean) {
        // Skips the write when the cache already matches. After a process start the cache is null,
        // so the first call always writes.
        if (cachedOwner == owner) return
        cachedOwner = owner
        context.serverDataStore.edit { it[KEY_OWNER] = owner }
    }

    /** The normalised base URL currently selected. */
    fun current(context: Context): String {
        val url = when (kind(context)) {
            // A CUSTOM choice saved with an empty URL falls back to the default address.
            ServerKind.CUSTOM -> normalize(cachedCustom.ifEmpty { default })
            ServerKind.HOSTED -> normalize(default)
            ServerKind.TUNNEL -> normalize(TUNNEL)
            ServerKind.DESKTOP -> normalize(DESKTOP)
        }
        lastUsed = url
        return url
    }

    /** Which server this device uses. */
    fun kind(context: Context): ServerKind =
        cachedKind ?: run {
            val prefs = runBlocking { context.serverDataStore.data.first() }
            val stored = prefs[KEY_KIND]
            if (stored != null) {
                // The custom URL is only loaded when a kind was saved. The legacy path never
                // yields CUSTOM.
                cachedCustom = prefs[KEY_CUSTOM].orEmpty()
                // An unrecognised stored name reads as HOSTED instead of throwing.
                val kind = runCatching { ServerKind.valueOf(stored) }.getOrDefault(ServerKind.HOSTED)
                cachedKind = kind
                kind
            } else {
                // No saved choice yet: a legacy base URL equal to the default reads as DESKTOP,
                // anything else as HOSTED.
                val legacy = prefs[KEY_LEGACY]
                val kind = when {
                    legacy == null -> ServerKind.HOSTED
                    normalize(legacy) == normalize(default) -> ServerKind.DESKTOP
                    else -> ServerKind.HOSTED
                }
                cachedKind = kind
                kind
            }
        }

    /** Persist the user's chosen server (off the main thread — call from a coroutine). */
    suspend fun choose(context: Context, kind: ServerKind, customUrl: String = "") {
        context.serverDataStore.edit { prefs ->
            prefs[KEY_KIND] = kind.name
            // Choosing a non-CUSTOM kind leaves any earlier custom URL stored.
            if (kind == ServerKind.CUSTOM) prefs[KEY_CUSTOM] = normalize(customUrl)
            prefs.remove(KEY_LEGACY) // the deprecated key is retired once a choice is made
        }
        cachedKind = kind
        if (kind == ServerKind.CUSTOM) cachedCustom = normalize(customUrl)
    }

    /** Forget the choice so the chooser is shown again. */
    suspend fun reset(context: Context) {
        // Clears every key, the legacy URL included, so the next kind() resolves to HOSTED.
        context.serverDataStore.edit { it.clear() }
        cachedKind = null
        cachedOwner = null
        cachedCustom = ""
    }

    /**
     * Make a usable base URL from what the user typed:
     *   - blank            → the default
     *   - missing scheme   → https://, or http:// for a local/LAN host
     *   - missing trailing slash
     */
    fun normalize(raw: String): String {
        // A blank input such as "  " becomes the default, which already has its scheme and slash.
        var url = raw.trim().ifEmpty { default }
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = (if (isLocal(url)) "http://" else "https://") + url
        }
        if (!url.endsWith("/")) url += "/"
        return url
    }

    private fun isLocal(host: String): Boolean {
        val h = host.removePrefix("https://").removePrefix("http://").substringBefore(":").substringBefore("/")
        return h == "localhost" || h == "10.0.2.2" ||
            h.startsWith("192.168.") || h.startsWith("10.") || h.startsWith("172.") || h.endsWith(".local")
    }

    /** Human-friendly rendering without scheme or trailing slash. */
    fun pretty(url: String): String =
        url.removePrefix("https://").removePrefix("http://").removeSuffix("/")
}
