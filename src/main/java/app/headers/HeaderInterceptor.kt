/*
 * Rebuilds each outgoing OkHttp request with the headers RequestHeaders adds and sends the copy
 * down the chain; the original request object is left as it was.
 */
package app.headers

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the app's request headers (RequestHeaders) to every request of the client it is added to.
 */
class HeaderInterceptor(private val requestHeaders: RequestHeaders) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()
        requestHeaders.addHeaders(builder)
        return chain.proceed(builder.build())
    }
}
