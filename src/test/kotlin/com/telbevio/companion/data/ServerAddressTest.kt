/*
 * Checks how ServerAddress stores and reads the server choice in serverDataStore. It covers a
 * custom URL, the default written under the legacy base_url key, reset, the owner flag, and input
 * normalization.
 */
package com.telbevio.companion.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerAddressTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun customKindGivesTheSavedUrl() = runBlocking {
        ServerAddress.choose(ctx, ServerKind.CUSTOM, "http://127.0.0.1:8123")
        // The saved URL comes back with a trailing slash, and lastUsed follows the same value.
        assertEquals("http://127.0.0.1:8123/", ServerAddress.current(ctx))
        assertEquals("http://127.0.0.1:8123/", ServerAddress.lastUsed)
    }

    @Test
    fun legacyKeyEqualToTheDefaultReadsAsDesktop() = runBlocking {
        ServerAddress.reset(ctx)
        // Writes the legacy key directly, bypassing choose, as an older install would have left
        // it.
        ctx.serverDataStore.edit { it[stringPreferencesKey("base_url")] = ServerAddress.default }
        assertEquals(ServerKind.DESKTOP, ServerAddress.kind(ctx))
        // After reset the kind falls back to HOSTED and the URL to the default.
        ServerAddress.reset(ctx)
        assertEquals(ServerKind.HOSTED, ServerAddress.kind(ctx))
        assertEquals(ServerAddress.default, ServerAddress.current(ctx))
    }

    @Test
    fun ownerFlagRememberedAgainAfterResetIsStored() = runBlocking {
        ServerAddress.rememberOwner(ctx, true)
        ServerAddress.reset(ctx)
        ServerAddress.rememberOwner(ctx, true)
        assertEquals(true, ctx.serverDataStore.data.first()[booleanPreferencesKey("owner_device")])
    }

    @Test
    fun normalizeAddsSchemeAndSlash() {
        // The asserted cases: a host with a port gets http, a bare name has its spaces trimmed and
        // gets https, and blank input gives the default.
        assertEquals("http://192.168.1.5:8000/", ServerAddress.normalize("192.168.1.5:8000"))
        assertEquals("https://example.org/", ServerAddress.normalize(" example.org "))
        assertEquals(ServerAddress.default, ServerAddress.normalize("  "))
    }
}
