/*
 * Tests TranslationApi.requestTranslation against a loopback HttpServer that is started in the
 * constructor. The server records each request body with its X-Platform header and always answers
 * with the same JSON array, using whatever status the status field holds. This lets one test check
 * the request's shape, the success path, an error status and an unreachable server in turn.
 * translationApi builds the service through the app's real config and header classes, changing
 * only the translation endpoint.
 */
package app.ui2

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.headers.HeaderInterceptor
import app.headers.RequestHeaders
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import dorvaren.app.config.ConfigManager
import dorvaren.app.config.ConfigRepository
import dorvaren.app.config.DeviceInfoProvider
import dorvaren.app.config.LocalConfig
import dorvaren.app.config.RemoteConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class TranslationApiTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Port 0 lets the system pick a free port, which the test reads back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val received = mutableListOf<Pair<String, String?>>()
    /**
     * Changed midway through the test so that the handler replies with an error.
     */
    private var status = 200

    init {
        server.createContext("/translate") { exchange ->
            received += exchange.requestBody.readBytes().decodeToString() to exchange.requestHeaders.getFirst("X-Platform")
            val body = "[\"bonjour\",\"monde\"]".toByteArray()
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    @After
    fun stop() = server.stop(0)

    /** Builds the service as the app's graph does (AppServiceFactory ids 0-8 and 13). */
    @Suppress("UNCHECKED_CAST")
    private fun translationApi(endpoint: String): TranslationApi {
        // A local lateinit, which the headers' lambda reads only after the manager is assigned
        // below.
        lateinit var subscriptions: SubscriptionManager
        val headers = RequestHeaders(context) { subscriptions }
        val configManager = ConfigManager(context, DeviceInfoProvider(context), HeaderInterceptor(headers))
        val config = ConfigRepository(configManager)
        subscriptions = SubscriptionManager(context, config, ExportLimitResolver(config), RevenueCatManager(context, config), SecureSubscriptionStorage(context))
        val defaults = LocalConfig.defaults()
        // Reflection sets the private _currentConfig flow, so the repository yields the defaults
        // with this endpoint.
        val field = ConfigManager::class.java.getDeclaredField("_currentConfig").apply { isAccessible = true }
        (field.get(configManager) as MutableStateFlow<RemoteConfig>).value =
            defaults.copy(transcription = defaults.transcription.copy(translationEndpoint = endpoint))
        return TranslationApi(config, headers)
    }

    @Test
    fun sendsNumberedSegmentsWithTheAppHeadersAndReturnsTheBody() = runBlocking {
        val api = translationApi("http://127.0.0.1:${server.address.port}/translate")
        val result = api.requestTranslation(arrayListOf("hello", "world"), "fr", "a walk")
        assertEquals("[\"bonjour\",\"monde\"]", result.getOrThrow())

        val (body, platform) = received.single()
        val json = JsonParser.parseString(body).asJsonObject
        assertEquals("fr", json["language_code"].asString)
        assertEquals("a walk", json["videoDescription"].asString)
        // Segments are numbered from 0 in request order.
        assertEquals(listOf(0 to "hello", 1 to "world"), json["segments"].asJsonArray.map { it.asJsonObject["id"].asInt to it.asJsonObject["text"].asString })
        assertEquals("android", platform)

        // An error status is a failure, not its body handed back as the translation
        status = 500
        // The 500 reply still carries a body, yet the result is a failure whose message holds the
        // status and its reason phrase.
        val error = api.requestTranslation(arrayListOf("x"), "fr", "")
        assertEquals("Translation failed: 500 Internal Server Error", error.exceptionOrNull()?.message)
        server.stop(0)
        // With the server stopped the connection fails, and that is also returned as a failure
        // rather than thrown.
        assertTrue(api.requestTranslation(arrayListOf("x"), "fr", "").isFailure)
    }
}
