package app.network

import app.bridge.ListenerFactory
import app.ui2.TranscriptionService
import java.util.concurrent.TimeUnit
import javax.net.SocketFactory
import shared.PoolConfig
import tls.HostVerifier
import util.Durations

public class ClientBuilder {
    @JvmField public val dispatcher: TranscriptionService = TranscriptionService(6)
    @JvmField public val connectionPool: PoolConfig = PoolConfig(29, false)
    @JvmField public val interceptors: ArrayList<Any?> = ArrayList()
    @JvmField public val networkInterceptors: ArrayList<Any?> = ArrayList()
    @JvmField public var eventListenerFactory: ListenerFactory = ListenerFactory(DefaultCallEvents.INSTANCE, 25)
    @JvmField public val retryOnConnectionFailure: Boolean = true
    @JvmField public val authenticator: NetworkComponent = NetworkComponent.AUTHENTICATOR
    @JvmField public val followRedirects: Boolean = true
    @JvmField public val followSslRedirects: Boolean = true
    @JvmField public val cookieJar: NetworkComponent = NetworkComponent.COOKIE_JAR
    @JvmField public val dns: NetworkComponent = NetworkComponent.DNS
    /**
     * Shares the same instance as authenticator, so proxy and server challenges are answered by
     * one component.
     */
    @JvmField public val proxyAuthenticator: NetworkComponent = authenticator
    @JvmField public val socketFactory: SocketFactory = SocketFactory.getDefault()
    @JvmField public val connectionSpecs: List<*> = NetworkClient.DEFAULT_CONNECTION_SPECS
    @JvmField public val protocols: List<*> = NetworkClient.DEFAULT_PROTOCOLS
    @JvmField public val hostnameVerifier: HostVerifier = HostVerifier.INSTANCE
    @JvmField public val certificatePinner: CertificatePolicy = CertificatePolicy.DEFAULT
    /**
     * Timeouts are stored as Int milliseconds; 10_000 is ten seconds.
     */
    @JvmField public var connectTimeout: Int = 10_000
    @JvmField public var readTimeout: Int = 10_000
    @JvmField public var writeTimeout: Int = 10_000

    /**
     * Only the connect and read timeouts have setters here, so writeTimeout always stays at
     * 10_000. For example, connectTimeout(30, TimeUnit.SECONDS) stores 30_000.
     */
    public final fun connectTimeout(duration: Long, unit: TimeUnit) {
        connectTimeout = Durations.toMillis(duration, unit)
    }

    public final fun readTimeout(duration: Long, unit: TimeUnit) {
        readTimeout = Durations.toMillis(duration, unit)
    }
}
