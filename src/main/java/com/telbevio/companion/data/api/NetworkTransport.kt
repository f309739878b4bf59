/*
 * Chooses which network the app's HTTP calls use. directAppNetwork finds a non-VPN network that
 * could bypass an active VPN, and OwnerDirectRoute gates that candidate behind a health probe run
 * over it. networkCalls joins them: each new call asks OwnerDirectRoute to select from the current
 * candidate and the health URL. When a call fails, its network is passed to
 * OwnerDirectRoute.invalidate.
 */
package com.telbevio.companion.data.api

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.telbevio.companion.data.ServerAddress
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient

/**
 * When a VPN is active and bypassing it is allowed, find a non-VPN network with internet access,
 * preferring a validated network, then the active one, then Wi-Fi. Returns null otherwise.
 */
fun directAppNetwork(context: Context, allowVpnBypass: Boolean): Network? {
    val cm = context.getSystemService(ConnectivityManager::class.java) ?: return null

    return try {
        val active = cm.activeNetwork
        // False when there is no active network or its capabilities are unavailable, so no bypass
        // is tried.
        val vpnActive = active?.let { cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) } == true
        if (!vpnActive || !allowVpnBypass) return null

        cm.allNetworks
            .mapNotNull { network ->
                val capabilities = cm.getNetworkCapabilities(network) ?: return@mapNotNull null
                val usableDirect =
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                // A network carrying VPN transport is dropped even if it reports NOT_VPN.
                if (!usableDirect || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    return@mapNotNull null
                }
                // Validation outweighs the other bonuses, so a validated network (100) beats an
                // unvalidated Wi-Fi network (2).
                var score = 0
                if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) score += 100
                if (network == active) score += 20
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) score += 2
                network to score
            }
            .maxByOrNull { it.second }
            ?.first
    } catch (_: SecurityException) {
        // Missing permission to read network state counts as having no direct network.
        null
    }
}

/**
 * The owner's direct route: a network is used only after a GET of the health URL over it
 * succeeded. Probes run on their own thread, never on the caller's.
 */
private val OwnerDirectRoute = VerifiedDirectRoute(
    probe = { network, url ->
        val conn = network.openConnection(URL(url)) as HttpURLConnection
        try {
            // Each probe waits at most about ten seconds in total, five to connect and five to
            // read.
            conn.connectTimeout = 5_000
            conn.readTimeout = 5_000
            conn.responseCode in 200..299
        } finally {
            // Runs even if reading the response code throws, so the probe connection is always
            // released.
            conn.disconnect()
        }
    },
    dispatch = { task -> thread(name = "direct-route-probe", isDaemon = true) { task() } },
)

fun networkCalls(
    base: OkHttpClient,
    context: Context?,
    baseUrl: String? = null,
): Call.Factory {
    val appContext = context?.applicationContext
    // Relative resolution keeps the last path segment only if the base ends in a slash, and the
    // result is empty without a context.
    val healthUrl = appContext?.let { app ->
        (baseUrl ?: ServerAddress.current(app))
            .toHttpUrl()
            .resolve("api/mobile/latest_app")!!
            .toString()
    }.orEmpty()
    return NetworkCallFactory(
        base = base,
        onRouteFailure = OwnerDirectRoute::invalidate,
    ) {
        // Only an owner device may bypass the VPN, and a null context yields the base client.
        appContext?.let { app ->
            OwnerDirectRoute.select(
                directAppNetwork(app, ServerAddress.isOwnerDevice(app)),
                healthUrl,
            )
        }
    }
}
