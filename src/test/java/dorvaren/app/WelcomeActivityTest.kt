/*
 * Robolectric tests of WelcomeActivity against configs served by BackendRule. welcome() builds a
 * minimal config with the welcome screen switched on and the given features members spliced in. It
 * makes ConfigManager fetch that config and only then builds the activity, so onCreate reads the
 * served values. One test follows the typed-out title by advancing the main looper's clock and
 * then checks the Start button. The other checks that the video card's visibility, corner radius,
 * margin and URI follow the welcomeVideo settings.
 */
package dorvaren.app

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.test.core.app.ApplicationProvider
import app.ui2.AppGraph
import dorvaren.app.config.ConfigManager
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WelcomeActivityTest {

    companion object {
        @get:ClassRule
        @JvmStatic
        val server = BackendRule()
        private val backend get() = server.backend
    }

    private val app = ApplicationProvider.getApplicationContext<DorvarenApplication>()

    /**
     * The features text is inserted after supportedVideoFormats with a comma already in place. It
     * must therefore be one or more JSON members without a leading comma.
     */
    private fun welcome(features: String): WelcomeActivity {
        val file = File.createTempFile("config", ".json").apply { deleteOnExit() }
        file.writeText("""{"success": true, "message": "ok", "timestamp": "now", "config": {
            "features": {"showWelcomeScreen": true, "supportedVideoFormats": ["mp4"], $features}}}""")
        backend.setConfigFile(file.toPath())
        val manager = (app.generatedComponent() as AppGraph).configManagerProvider.get() as ConfigManager
        assertTrue(runBlocking { manager.fetchAndUpdateConfig() })
        return Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
    }

    @Test
    fun titleTypesItselfOutAndStartOpensTheMainScreen() {
        val activity = welcome(""""showWelcomeScreenVideo": false""")
        val title = activity.findViewById<TextView>(R.id.pw_title)
        val full = activity.getString(R.string.welcome_title)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.welcome_video_card).visibility)

        // The title starts out shorter than the full string, and each 120 ms of looper time adds
        // one character. For example, 3 characters shown become the first 4 after 120 ms.
        val typed = title.text.length
        assertTrue(typed < full.length)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120L))
        assertEquals(full.substring(0, typed + 1), title.text.toString())
        // 120 ms for each character of the whole title is more than enough to finish typing,
        // whatever length was shown before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120L * full.length))
        assertEquals(full, title.text.toString())

        activity.findViewById<View>(R.id.btn_start).performClick()

        // Start launches MainActivity and finishes the welcome screen.
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun videoCardFollowsTheConfig() {
        val activity = welcome(""""showWelcomeScreenVideo": true,
            "welcomeVideo": {"url": "http://127.0.0.1/intro.mp4", "fullWidth": true, "cornerRadiusDp": 20}""")
        val card = activity.findViewById<CardView>(R.id.welcome_video_card)

        assertEquals(View.VISIBLE, card.visibility)
        // The radius of 20 dp is converted to pixels by the display density, so at a density of
        // 2.0 the card's radius is 40 px.
        assertEquals(20 * activity.resources.displayMetrics.density, card.radius, 0.01f)
        // With fullWidth set, the card has no left margin.
        assertEquals(0, (card.layoutParams as ConstraintLayout.LayoutParams).leftMargin)
        assertEquals("http://127.0.0.1/intro.mp4", shadowOf(activity.videoPlayer).videoURIString)
    }
}
