/*
 * Checks the application's dependency graph from the outside. The first test asks the generated
 * AppGraph for each service provider and expects the right type and the same instance on every
 * get. It then builds an activity and a fragment component through Hilt's component managers and
 * checks that they lead back to that same graph. The second test sends a request through the
 * graph's HeaderInterceptor to a loopback server and reads which headers arrived.
 */
package dorvaren.app

import android.content.SharedPreferences
import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment
import androidx.test.core.app.ApplicationProvider
import app.headers.HeaderInterceptor
import app.headers.RequestHeaders
import app.ui2.AppGraph
import app.ui2.AppLovinAdManager
import app.ui2.ExportLimitResolver
import app.ui2.ProjectRepository
import app.ui2.RevenueCatManager
import app.ui2.ScopeComponent
import app.ui2.SecureSubscriptionStorage
import app.ui2.SubscriptionManager
import app.ui2.TranslationApi
import dagger.hilt.android.internal.managers.ActivityComponentManager
import dagger.hilt.android.internal.managers.FragmentComponentManager
import dorvaren.app.config.ConfigManager
import dorvaren.app.config.ConfigRepository
import dorvaren.app.config.DeviceInfoProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppGraphTest {

    @Test
    fun theApplicationsGraphBuildsEachServiceOnceAndHiltReachesItFromAnActivity() {
        val app = ApplicationProvider.getApplicationContext<DorvarenApplication>()
        val graph = app.generatedComponent() as AppGraph
        val services = mapOf(
            graph.configRepositoryProvider to ConfigRepository::class.java, graph.configManagerProvider to ConfigManager::class.java,
            graph.deviceInfoProviderProvider to DeviceInfoProvider::class.java, graph.headerInterceptorProvider to HeaderInterceptor::class.java,
            graph.requestHeadersProvider to RequestHeaders::class.java, graph.subscriptionManagerProvider to SubscriptionManager::class.java,
            graph.exportLimitResolverProvider to ExportLimitResolver::class.java, graph.revenueCatManagerProvider to RevenueCatManager::class.java,
            graph.secureSubscriptionStorageProvider to SecureSubscriptionStorage::class.java, graph.projectRepositoryProvider to ProjectRepository::class.java,
            graph.appDatabaseProvider to AppDatabase::class.java, graph.sharedPreferencesProvider to SharedPreferences::class.java,
            graph.appLovinAdManagerProvider to AppLovinAdManager::class.java, graph.translationApiProvider to TranslationApi::class.java,
        )
        // Each provider must yield an instance of its type, and a second get must return that very
        // object, so each service is built only once.
        for ((provider, type) in services) {
            val service = provider.get()
            assertTrue("$type", type.isInstance(service))
            assertSame(service, provider.get())
        }
        // The application's own configRepository is the graph's instance, not a second one.
        assertSame(app.configRepository, graph.configRepositoryProvider.get())

        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The activity's Hilt component serves as the entry point that builds fragment components.
        val activityComponent = ActivityComponentManager(activity).generatedComponent() as FragmentComponentManager.FragmentComponentBuilderEntryPoint
        val fragmentComponent = activityComponent.fragmentComponentBuilder().fragment(Fragment()).build() as ScopeComponent
        // The fragment component's this$0 must be the application graph itself, so services
        // reached from fragments are the same single instances.
        assertSame(graph, fragmentComponent.`this$0`)
    }

    @Test
    fun requestsThroughTheGraphsInterceptorCarryTheAppHeaders() {
        val app = ApplicationProvider.getApplicationContext<DorvarenApplication>()
        val interceptor = (app.generatedComponent() as AppGraph).headerInterceptorProvider.get() as HeaderInterceptor
        val seen = mutableMapOf<String, String>()
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Header names are lowercased so that lookups do not depend on how the server capitalises
        // them.
        server.createContext("/") { exchange ->
            exchange.requestHeaders.forEach { (name, values) -> seen[name.lowercase()] = values.first() }
            // A length of -1 sends the 204 with no body.
            exchange.sendResponseHeaders(204, -1)
            exchange.close()
        }
        server.start()
        // The finally block stops the server even when the call throws, so a failure does not
        // leave the port bound.
        try {
            val client = OkHttpClient.Builder().addInterceptor(interceptor).build()
            client.newCall(Request.Builder().url("http://127.0.0.1:${server.address.port}/config").build()).execute().close()
        } finally {
            server.stop(0)
        }
        assertEquals("android", seen["x-platform"])
        assertEquals("dorvaren.app", seen["x-app-bundle-id"])
        // A freshly started app reports the FREE tier.
        assertEquals("FREE", seen["x-subscription-tier"])
        assertTrue(seen["user-agent"]!!.startsWith("Dorvaren/"))
    }
}
