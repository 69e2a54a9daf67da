// Waits here until SplashActivity (pending: it opens TakeoverActivity, WelcomeActivity and
// MainActivity) is in the build; it then moves to src/test/java/dorvaren/app, together with
// ActivityMarker.injectSplashActivity(SplashActivity) and ActivityComponent's implementation of it
// (configManager <- providerK, configRepository <- lazyProvider, revenueCatManager <- providerF).
package dorvaren.app

import android.os.Looper
import android.view.View
import android.widget.TextView
import backend.Backend
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    companion object {
        private var backend: Backend? = null

        /** The app reads the backend address when its graph is built, so a fresh server is set before each app. */
        @JvmStatic
        @BeforeClass
        fun startBackend() {
            backend = Backend(Backend.DEFAULT_CONFIG)
            System.setProperty("dorvaren.baseUrl", backend!!.baseUrl())
        }

        @JvmStatic
        @AfterClass
        fun stopBackend() {
            backend?.stop()
            System.clearProperty("dorvaren.baseUrl")
        }
    }

    @After
    fun restartBackendIfStopped() {
        if (backend == null) startBackend()
    }

    private fun answer(config: String) {
        val file = File.createTempFile("config", ".json").apply { deleteOnExit() }
        file.writeText("""{"success": true, "message": "ok", "timestamp": "now", "config": ${config.dropLast(1)}, "subscription": {"revenueCatApiKey": "goog_test"}}}""")
        backend!!.setConfigFile(file.toPath())
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    private fun SplashActivity.view(id: Int): View = findViewById(id)

    private fun nextScreenAfterLoad(): String {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        waitFor { splash.loadingStatus.text == "Ready!" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertTrue(splash.isFinishing)
        assertTrue(splash.revenueCatManager.isConfiguredFlow.value)
        return shadowOf(splash).nextStartedActivity.component!!.className
    }

    @Test
    fun loadedConfigChoosesTheNextScreen() {
        answer("""{"takeover": {"isEnabled": true}, "features": {"showWelcomeScreen": true, "supportedVideoFormats": []}}""")
        assertEquals(TakeoverActivity::class.java.name, nextScreenAfterLoad())
        answer("""{"takeover": {"isEnabled": false}, "features": {"showWelcomeScreen": true, "supportedVideoFormats": []}}""")
        assertEquals(WelcomeActivity::class.java.name, nextScreenAfterLoad())
        answer("""{"features": {"showWelcomeScreen": false, "supportedVideoFormats": []}}""")
        assertEquals(MainActivity::class.java.name, nextScreenAfterLoad())
    }

    @Test
    fun unreachableBackendOffersRetryTwiceThenOnlyContinueWithDefaults() {
        backend!!.stop()
        backend = null
        val controller = Robolectric.buildActivity(SplashActivity::class.java).setup()
        val splash = controller.get()
        val error = splash.view(R.id.error_message) as TextView
        val retry = splash.view(R.id.btn_retry)
        val next = splash.view(R.id.btn_continue)
        for (attempt in 1..3) {
            waitFor { error.visibility == View.VISIBLE }
            assertEquals(View.VISIBLE, next.visibility)
            assertEquals(if (attempt < 3) View.VISIBLE else View.GONE, retry.visibility)
            if (attempt < 3) retry.performClick()
        }
        assertTrue(error.text.contains("3 attempts"))

        splash.onBackPressed()
        assertFalse(splash.isFinishing)

        next.performClick()
        assertTrue(splash.isFinishing)
        // The defaults have the welcome screen on and no takeover.
        assertEquals(WelcomeActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }
}
