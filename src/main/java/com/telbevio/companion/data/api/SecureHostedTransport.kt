package com.telbevio.companion.data.api

import java.security.KeyStore
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient

/**
 * Routes the hosted host through the relay: [HostedRelayDns] puts the relay's addresses first and
 * [HostedRelayTls] layers the host's TLS session over a TLS session to the relay.
 */
object SecureHostedTransport {
    fun client(base: OkHttpClient): OkHttpClient {
        // The platform's default trust store, for both the relay and the inner session.
        val trustManager = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(null as KeyStore?) }
            .trustManagers
            .filterIsInstance<X509TrustManager>()
            .first()
        val tls = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustManager), null) }
        val dns = HostedRelayDns(base.dns)
        return base.newBuilder()
            .dns(dns)
            .sslSocketFactory(HostedRelayTls(tls.socketFactory, dns, base.hostnameVerifier), trustManager)
            .build()
    }
}
