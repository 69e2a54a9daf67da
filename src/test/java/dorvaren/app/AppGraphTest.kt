package dorvaren.app

import android.content.SharedPreferences
import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment
import androidx.test.core.app.ApplicationProvider
import app.headers.HeaderInterceptor
import app.headers.RequestHeaders
import app.ui2.AppComponent2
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
        val graph = app.generatedComponent() as AppComponent2
        val services = mapOf(
            graph.lazyProvider to ConfigRepository::class.java, graph.providerK to ConfigManager::class.java,
            graph.provider to DeviceInfoProvider::class.java, graph.providerJ to HeaderInterceptor::class.java,
            graph.providerI to RequestHeaders::class.java, graph.providerH to SubscriptionManager::class.java,
            graph.providerE to ExportLimitResolver::class.java, graph.providerF to RevenueCatManager::class.java,
            graph.providerG to SecureSubscriptionStorage::class.java, graph.providerA to ProjectRepository::class.java,
            graph.providerL to AppDatabase::class.java, graph.providerM to SharedPreferences::class.java,
            graph.fileManagerProvider to AppLovinAdManager::class.java, graph.providerC to TranslationApi::class.java,
        )
        for ((provider, type) in services) {
            val service = provider.get()
            assertTrue("$type", type.isInstance(service))
            assertSame(service, provider.get())
        }
        assertSame(app.configRepository, graph.lazyProvider.get())

        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val activityComponent = ActivityComponentManager(activity).generatedComponent() as FragmentComponentManager.FragmentComponentBuilderEntryPoint
        val fragmentComponent = activityComponent.fragmentComponentBuilder().fragment(Fragment()).build() as ScopeComponent
        assertSame(graph, fragmentComponent.`this$0`)
    }

    @Test
    fun requestsThroughTheGraphsInterceptorCarryTheAppHeaders() {
        val app = ApplicationProvider.getApplicationContext<DorvarenApplication>()
        val interceptor = (app.generatedComponent() as AppComponent2).providerJ.get() as HeaderInterceptor
        val seen = mutableMapOf<String, String>()
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            exchange.requestHeaders.forEach { (name, values) -> seen[name.lowercase()] = values.first() }
            exchange.sendResponseHeaders(204, -1)
            exchange.close()
        }
        server.start()
        try {
            val client = OkHttpClient.Builder().addInterceptor(interceptor).build()
            client.newCall(Request.Builder().url("http://127.0.0.1:${server.address.port}/config").build()).execute().close()
        } finally {
            server.stop(0)
        }
        assertEquals("android", seen["x-platform"])
        assertEquals("dorvaren.app", seen["x-app-bundle-id"])
        assertEquals("FREE", seen["x-subscription-tier"])
        assertTrue(seen["user-agent"]!!.startsWith("Dorvaren/"))
    }
}
