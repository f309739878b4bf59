/*
 * A DNS wrapper that, for one fixed hostname, puts the addresses of relay.example ahead of that
 * hostname's own addresses. It records every relay address it sees so that isRelay can later tell
 * whether a socket reached the relay. Every other hostname goes straight to the delegate.
 */
package com.telbevio.companion.data.api

import java.net.Inet6Address
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Dns

// Resolves the hosted host to the relay's addresses first (IPv4 before IPv6),
// followed by any direct addresses that are not relay addresses.
class HostedRelayDns(
    private val delegate: Dns,
) : Dns {
    /**
     * This set only grows across lookups and is never cleared, so an address once seen for the
     * relay stays a relay address.
     */
    private val relayAddresses = ConcurrentHashMap.newKeySet<InetAddress>()

    override fun lookup(hostname: String): List<InetAddress> {
        if (!hostname.equals("hosted.tailnet.example", ignoreCase = true)) {
            return delegate.lookup(hostname)
        }

        val relay = try {
            delegate.lookup("relay.example").sortedBy { it is Inet6Address }
        } catch (e: UnknownHostException) {
            emptyList()
        }
        relayAddresses.addAll(relay)

        val direct = try {
            delegate.lookup(hostname).filterNot { relayAddresses.contains(it) }
        } catch (e: UnknownHostException) {
            emptyList()
        }
        // Either lookup may fail on its own; only an empty result from both raises.
        if (relay.isEmpty() && direct.isEmpty()) throw UnknownHostException(hostname)
        return relay + direct
    }

    fun isRelay(address: InetAddress?): Boolean = address != null && relayAddresses.contains(address)
}
