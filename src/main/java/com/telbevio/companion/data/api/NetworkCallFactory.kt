package com.telbevio.companion.data.api

import android.net.Network
import java.io.IOException
import java.net.InetAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.ConnectionPool
import okhttp3.Dns
import okhttp3.EventListener
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Hands out calls from a client bound to the network chosen by [selectNetwork]. When a network is
 * selected, OkHttp's DNS is pinned to that network's resolver and its socket factory to that
 * network, and the client is rebuilt whenever the selected network changes. With no network
 * selected, the [base] client is used as is.
 */
class NetworkCallFactory(
    private val base: OkHttpClient,
    private val onRouteFailure: (Network) -> Unit = {},
    private val selectNetwork: () -> Network?,
) : Call.Factory {
    private var lastNetwork: Network? = null
    private var lastClient: OkHttpClient? = null

    @Synchronized
    internal fun clientForNetwork(): OkHttpClient {
        val net = selectNetwork()
        // Rebuild only when the selected network differs from the last one, so calls on an
        // unchanged network share one client and its pool. A null selection falls back to base.
        if (lastClient == null || net != lastNetwork) {
            // Route changed: drop the old pooled connections so we don't keep talking down a stale path.
            lastClient?.connectionPool?.evictAll()
            lastNetwork = net
            lastClient = if (net == null) base else base.newBuilder()
                .connectionPool(ConnectionPool())
                .proxy(Proxy.NO_PROXY)
                .socketFactory(net.socketFactory)
                .dns(object : Dns {
                    override fun lookup(hostname: String): List<InetAddress> = net.getAllByName(hostname).toList()
                })
                // Report the network a call failed on so the route can be reconsidered.
                .eventListener(object : EventListener() {
                    override fun callFailed(call: Call, ioe: IOException) {
                        // The net captured here is the network this client was built for, so the
                        // report names the network the call used even if the selection has since
                        // changed.
                        onRouteFailure(net)
                    }
                })
                .build()
        }
        // Non-null here because the branch above assigns it whenever it was null.
        return lastClient!!
    }

    override fun newCall(request: Request): Call {
        val client = clientForNetwork()
        // Modeling runs take long; give them more time than other calls.
        val effectiveClient = if (request.url.encodedPath == "/api/mobile/modeling/run") {
            client.newBuilder()
                .callTimeout(135L, TimeUnit.SECONDS)
                .readTimeout(120L, TimeUnit.SECONDS)
                .build()
        } else client
        return effectiveClient.newCall(request)
    }
}
