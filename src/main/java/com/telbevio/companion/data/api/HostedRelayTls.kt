/*
 * An SSL socket factory that wraps a connection for the hosted name on port 443 in TLS to
 * relay.example when that connection actually reached a relay address. It checks the relay with
 * the verifier, then layers TLS to the requested host over that session. It must share the
 * HostedRelayDns instance that resolved the connection, because isRelay only knows the addresses
 * that instance recorded. All other sockets and overloads go straight to the delegate.
 */
package com.telbevio.companion.data.api

import java.io.IOException
import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

class HostedRelayTls(
    private val delegate: SSLSocketFactory,
    private val dns: HostedRelayDns,
    private val verifier: HostnameVerifier,
) : SSLSocketFactory() {
    override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites

    override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites

    @Throws(IOException::class)
    override fun createSocket(socket: Socket, host: String, port: Int, autoClose: Boolean): Socket {
        if (!host.equals("hosted.tailnet.example", true) ||
            port != 443 ||
            !dns.isRelay(socket.inetAddress)
        ) {
            return delegate.createSocket(socket, host, port, autoClose)
        }

        // Outer TLS session to the relay, inner TLS session to the real host tunnelled through it.
        val relayTls = delegate.createSocket(
            socket,
            "relay.example",
            443,
            autoClose,
        ) as SSLSocket
        return try {
            // Endpoint identification makes the handshake check the certificate against the relay
            // name, and SNI asks the relay for that certificate.
            relayTls.sslParameters = relayTls.sslParameters.apply {
                endpointIdentificationAlgorithm = "HTTPS"
                serverNames = listOf(SNIHostName("relay.example"))
            }
            relayTls.startHandshake()
            if (!verifier.verify("relay.example", relayTls.session)) {
                throw SSLPeerUnverifiedException("Relay hostname mismatch")
            }
            // With autoClose set to true, closing the returned inner socket also closes the relay
            // session beneath it.
            delegate.createSocket(relayTls, host, port, true)
        } catch (e: Exception) {
            // On any failure the relay layer is closed so it does not leak, and the original error
            // is rethrown.
            try {
                relayTls.close()
            } catch (closeFailure: Exception) {
            }
            throw e
        }
    }

    override fun createSocket(): Socket = delegate.createSocket()
    override fun createSocket(host: String, port: Int): Socket = delegate.createSocket(host, port)
    override fun createSocket(host: String, port: Int, local: InetAddress, localPort: Int): Socket =
        delegate.createSocket(host, port, local, localPort)
    override fun createSocket(host: InetAddress, port: Int): Socket = delegate.createSocket(host, port)
    override fun createSocket(host: InetAddress, port: Int, local: InetAddress, localPort: Int): Socket =
        delegate.createSocket(host, port, local, localPort)
}
