/*
 * Robolectric tests of ConfigManager.fetchAndUpdateConfig, each run against a JSON body that
 * answer() hands to the BackendRule server. Results are read from the app's configRepository.
 * Before every test, the DataStore that holds the last fetched config is emptied, because it
 * survives between tests. The cases cover a fetched config merged over the defaults, a failed
 * fetch that keeps the values stored by the previous one, and a refused or unreachable backend
 * that leaves the defaults in place.
 */
package dorvaren.app.config

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import app.ui2.AppGraph
import dorvaren.app.DorvarenApplication
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import dorvaren.app.BackendRule
import org.junit.Before
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigManagerTest {

    companion object {
        @get:ClassRule
        @JvmStatic
        val server = BackendRule()
        private val backend get() = server.backend
    }

    private val app = ApplicationProvider.getApplicationContext<DorvarenApplication>()
    /**
     * The manager comes from the same component the app uses, so its fetch updates
     * app.configRepository.
     */
    private val manager = (app.generatedComponent() as AppGraph).configManagerProvider.get() as ConfigManager

    /** Each case starts as a fresh install: the config an earlier case stored (the store outlives the app) is cleared. */
    @Before
    @Suppress("UNCHECKED_CAST")
    fun clearStoredConfig() {
        // The store is reached by reflection on ConfigManagerStore's getConfigDataStore. It is
        // invoked with a null receiver because the method is static and takes the Context as its
        // argument.
        val store = Class.forName("dorvaren.app.config.ConfigManagerStore")
            .getDeclaredMethod("getConfigDataStore", Context::class.java).apply { isAccessible = true }
            .invoke(null, app) as DataStore<Preferences>
        // Clearing every key makes the next fetch behave as on a fresh install.
        runBlocking { store.edit { it.clear() } }
    }

    private fun answer(json: String) {
        val file = File.createTempFile("config", ".json").apply { deleteOnExit() }
        file.writeText(json)
        backend.setConfigFile(file.toPath())
    }

    /**
     * The served values are not all kept. An empty baseURL becomes the backend's own URL without
     * its trailing slash, a timeout of 0 becomes 60, and a pollInterval of 0 becomes 2.0, while
     * retryAttempts 5 is kept. Takeover fields that are not served keep their defaults. The
     * asserted ad triggers differ from the served ones, and these assertions pin how the manager
     * turns the served triggers into its config.
     */
    @Test
    fun fetchedConfigIsMergedOverTheDefaultsAndReachesTheRepository() {
        answer("""{"success": true, "message": "ok", "timestamp": "now", "config": {
            "api": {"baseURL": "", "timeout": 0, "retryAttempts": 5, "pollInterval": 0},
            "takeover": {"isEnabled": true, "title": "New version"},
            "appLovin": {"adTriggers": {"projectTap": {"enabled": true, "showUpgradeBefore": true, "showUpgradeAfter": true, "adType": "banner"},
                                        "freeExport": {"showUpgradeAfter": true, "adType": "rewarded"}}}}}""")

        assertTrue(runBlocking { manager.fetchAndUpdateConfig() })

        val config = app.configRepository.currentConfig.value
        assertEquals(backend.baseUrl().trimEnd('/'), config.api.baseURL)
        assertEquals(60, config.api.timeout)
        assertEquals(5, config.api.retryAttempts)
        assertEquals(2.0, config.api.pollInterval, 0.0)
        assertTrue(config.takeover.isEnabled)
        assertEquals("New version", config.takeover.title)
        assertEquals("#1E40AF", config.takeover.backgroundColor)
        assertEquals(AdTriggerConfig(true, true, false, "interstitial"), config.appLovin.adTriggers.projectTap)
        assertEquals(AdTriggerConfig(false, false, true, "rewarded"), config.appLovin.adTriggers.freeExport)
        // isInitialized becomes true once a fetch completes.
        assertTrue(manager.isInitialized.value)
    }

    /**
     * The first fetch stores a timeout of 30, 5 retry attempts, a maximum duration of 120 and the
     * crown flag set to false. The second fetch is refused, so it returns false, and the
     * repository then holds the stored values rather than the defaults. A nonzero timeout such as
     * 30 is kept as served, unlike the 0 in the previous test.
     */
    @Test
    fun aFailedFetchFallsBackOnTheValuesTheLastOneStored() {
        answer("""{"success": true, "message": "ok", "timestamp": "now", "config": {
            "api": {"baseURL": "", "timeout": 30, "retryAttempts": 5, "pollInterval": 0},
            "features": {"maxVideoDuration": 120, "supportedVideoFormats": [], "showCrownInEmptyState": false}}}""")
        assertTrue(runBlocking { manager.fetchAndUpdateConfig() })

        answer("""{"success": false, "message": "maintenance", "timestamp": "now", "config": {}}""")
        assertFalse(runBlocking { manager.fetchAndUpdateConfig() })
        val config = app.configRepository.currentConfig.value
        assertEquals(30, config.api.timeout)
        assertEquals(5, config.api.retryAttempts)
        assertEquals(120, config.features.maxVideoDuration)
        assertFalse(config.features.showCrownInEmptyState)
    }

    /**
     * A body with success false is not applied at all, including its takeover block.
     */
    @Test
    fun refusedOrUnreachableBackendLeavesTheDefaults() {
        answer("""{"success": false, "message": "maintenance", "timestamp": "now", "config": {"takeover": {"isEnabled": true}}}""")
        assertFalse(runBlocking { manager.fetchAndUpdateConfig() })
        assertEquals(LocalConfig.defaults(), app.configRepository.currentConfig.value)

        // With the server stopped, the fetch fails to connect. The manager still reports false,
        // keeps the defaults and counts itself initialized.
        backend.stop()
        try {
            assertFalse(runBlocking { manager.fetchAndUpdateConfig() })
            assertEquals(LocalConfig.defaults(), app.configRepository.currentConfig.value)
            assertTrue(manager.isInitialized.value)
        } finally {
            // Calling the rule's before() again brings the server back for the tests that follow.
            server.before()
        }
    }
}
