/*
 * Holds HTTP client settings as public fields. Most are fixed when the object is built, using
 * OkHttp defaults such as the system DNS, no cookies, and HTTP/2 with an HTTP/1.1 fallback. The
 * three timeouts are the exception: callers can assign them directly or set them through
 * connectTimeout and readTimeout, which validate the duration first.
 */
package app.network

import okhttp3.Authenticator
import okhttp3.CertificatePinner
import okhttp3.ConnectionPool
import okhttp3.ConnectionSpec
import okhttp3.CookieJar
import okhttp3.Dispatcher
import okhttp3.Dns
import okhttp3.EventListener
import okhttp3.Protocol
import okhttp3.internal.asFactory
import okhttp3.internal.checkDuration
import okhttp3.internal.tls.OkHostnameVerifier
import java.util.concurrent.TimeUnit
import javax.net.SocketFactory

public class ClientBuilder {
    @JvmField public val dispatcher: Dispatcher = Dispatcher()
    @JvmField public val connectionPool: ConnectionPool = ConnectionPool()
    @JvmField public val interceptors: ArrayList<Any?> = ArrayList()
    @JvmField public val networkInterceptors: ArrayList<Any?> = ArrayList()
    /**
     * The single no-op EventListener is wrapped as a factory, so every call is handed that same
     * listener.
     */
    @JvmField public var eventListenerFactory: EventListener.Factory = EventListener.NONE.asFactory()
    @JvmField public val retryOnConnectionFailure: Boolean = true
    @JvmField public val authenticator: Authenticator = Authenticator.NONE
    @JvmField public val followRedirects: Boolean = true
    @JvmField public val followSslRedirects: Boolean = true
    @JvmField public val cookieJar: CookieJar = CookieJar.NO_COOKIES
    @JvmField public val dns: Dns = Dns.SYSTEM
    /**
     * Fields initialise top to bottom, so this copies authenticator (Authenticator.NONE) only
     * because authenticator is declared above it.
     */
    @JvmField public val proxyAuthenticator: Authenticator = authenticator
    @JvmField public val socketFactory: SocketFactory = SocketFactory.getDefault()
    @JvmField public val connectionSpecs: List<*> = listOf(ConnectionSpec.MODERN_TLS, ConnectionSpec.CLEARTEXT)
    @JvmField public val protocols: List<*> = listOf(Protocol.HTTP_2, Protocol.HTTP_1_1)
    @JvmField public val hostnameVerifier: OkHostnameVerifier = OkHostnameVerifier
    @JvmField public val certificatePinner: CertificatePinner = CertificatePinner.DEFAULT
    /**
     * The timeouts are in milliseconds, so 10_000 is ten seconds.
     */
    @JvmField public var connectTimeout: Int = 10_000
    @JvmField public var readTimeout: Int = 10_000
    @JvmField public var writeTimeout: Int = 10_000

    public final fun connectTimeout(duration: Long, unit: TimeUnit) {
        // checkDuration converts to milliseconds and throws on a negative or out-of-range value,
        // so connectTimeout(5, TimeUnit.SECONDS) stores 5000.
        connectTimeout = checkDuration("timeout", duration, unit)
    }

    public final fun readTimeout(duration: Long, unit: TimeUnit) {
        readTimeout = checkDuration("timeout", duration, unit)
    }
}
