/*
 * Robolectric tests for the takeover screen, the first screen the app can show after startup. Each
 * test builds its own remote config, serves it through the class-wide backend rule and fetches it
 * with the app's ConfigManager before it builds and sets up the activity. The tests then check the
 * texts, colours and visibility the screen applies, and which Intent each button or back press
 * starts. Started Intents are read one at a time from the activity's Robolectric shadow.
 */
package dorvaren.app

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.DrawableWrapper
import android.graphics.drawable.LayerDrawable
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import app.ui2.AppGraph
import com.google.android.material.button.MaterialButton
import com.google.android.material.shape.MaterialShapeDrawable
import dorvaren.app.config.ConfigManager
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TakeoverActivityTest {

    companion object {
        /**
         * JUnit looks for a class rule on a static member, so the getter is exposed as static. One
         * backend then serves every test in the class, and each test swaps in its own config file.
         */
        @get:ClassRule
        @JvmStatic
        val server = BackendRule()
        private val backend get() = server.backend
    }

    private val app = ApplicationProvider.getApplicationContext<DorvarenApplication>()

    /** The backend answers with this takeover section (and welcome flag); the app fetches it as the splash does. */
    private fun takeover(fields: String, showWelcome: Boolean = false, type: String = "upgrade"): TakeoverActivity {
        // The JSON is written into a real temp file because the backend is pointed at a path. The
        // fields text is spliced in after the type member and a comma, so it must hold at least
        // one member or the JSON becomes invalid.
        val file = File.createTempFile("config", ".json").apply { deleteOnExit() }
        file.writeText("""{"success": true, "message": "ok", "timestamp": "now", "config": {
            "features": {"showWelcomeScreen": $showWelcome, "supportedVideoFormats": ["mp4"]},
            "takeover": {"isEnabled": true, "type": "$type", $fields}}}""")
        // The file is set before the fetch below, so the fetch returns this test's takeover
        // section and not one left from an earlier test.
        backend.setConfigFile(file.toPath())
        val manager = (app.generatedComponent() as AppGraph).configManagerProvider.get() as ConfigManager
        // The fetch has to succeed and finish before the activity is built, because the screen is
        // set up from the config that is fetched here.
        assertTrue(runBlocking { manager.fetchAndUpdateConfig() })
        return Robolectric.buildActivity(TakeoverActivity::class.java).setup().get()
    }

    /** The colours MaterialButton paints its background shapes with. */
    private fun fills(button: MaterialButton): List<Int?> {
        // This walks the drawable tree depth first: layers are searched in index order and
        // wrappers are unwrapped, and only MaterialShapeDrawable leaves are collected.
        fun shapes(d: Drawable?): List<MaterialShapeDrawable> = when (d) {
            is MaterialShapeDrawable -> listOf(d)
            is LayerDrawable -> (0 until d.numberOfLayers).flatMap { shapes(d.getDrawable(it)) }
            is DrawableWrapper -> shapes(d.drawable)
            else -> emptyList()
        }
        // A shape without a tint list gives null. The tests look for a colour with `in` because
        // the background can hold more than one shape.
        return shapes(button.background).map { it.tintList?.defaultColor }
    }

    /**
     * Robolectric removes each Intent from its queue as it is read, so two calls return two
     * different starts, and null means nothing else was started.
     */
    private fun nextStarted(activity: TakeoverActivity): Intent? = shadowOf(activity).nextStartedActivity

    @Test
    fun configTextsAndColoursAreShownAndTheActionOpensTheUrl() {
        // The type is left at upgrade here, which is the case where the action button opens
        // actionURL in a browser.
        val activity = takeover(""""title": "New version", "message": "Update now", "actionButtonText": "Update",
            "cancelButtonText": "Later", "actionURL": "https://example.org/update",
            "backgroundColor": "#102030", "textColor": "#FFEE00", "buttonColor": "#00FF00"""")

        assertEquals("New version", activity.findViewById<TextView>(R.id.titleText).text.toString())
        assertEquals("Update now", activity.findViewById<TextView>(R.id.messageText).text.toString())
        assertEquals("Later", activity.findViewById<MaterialButton>(R.id.cancelButton).text.toString())
        // The colour is read straight off the root layout's ColorDrawable, so the cast fails if
        // the background is set any other way.
        assertEquals(Color.parseColor("#102030"), (activity.findViewById<View>(R.id.rootLayout).background as ColorDrawable).color)
        assertEquals(Color.parseColor("#FFEE00"), activity.findViewById<TextView>(R.id.messageText).currentTextColor)
        val action = activity.findViewById<MaterialButton>(R.id.actionButton)
        assertEquals("Update", action.text.toString())
        assertTrue(Color.parseColor("#00FF00") in fills(action))

        action.performClick()

        // An ACTION_VIEW Intent whose data is the configured URL is what the click in an upgrade
        // takeover must start.
        val opened = nextStarted(activity)!!
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.org/update", opened.dataString)
    }

    @Test
    fun anActionOfAnotherTypeGoesOnInsteadOfOpeningTheUrl() {
        // The URL is set, but the announcement type makes the action go on into the app, and the
        // URL is not opened.
        val activity = takeover(""""actionURL": "https://example.org/update"""", type = "announcement")
        activity.findViewById<MaterialButton>(R.id.actionButton).performClick()
        assertEquals(MainActivity::class.java.name, nextStarted(activity)!!.component!!.className)
    }

    @Test
    fun unreadableColoursFallBackToTheDefaults() {
        // Three colour strings the parser can't read: two are words and one is too short. Each one
        // has to fall back on its own default, and none of them may fail the screen.
        val activity = takeover(""""backgroundColor": "dark blue", "textColor": "#12", "buttonColor": "blue-ish"""")

        // These defaults are the values the activity uses when a configured colour can't be
        // parsed, so the test only holds while those two values stay the same.
        assertEquals(Color.parseColor("#1E40AF"), (activity.findViewById<View>(R.id.rootLayout).background as ColorDrawable).color)
        // The text colour is checked on the title, which shows that the fallback reaches the title
        // as well as the message text.
        assertEquals(Color.WHITE, activity.findViewById<TextView>(R.id.titleText).currentTextColor)
        assertTrue(Color.parseColor("#1D4ED8") in fills(activity.findViewById(R.id.actionButton)))
    }

    @Test
    fun dismissibleCancelGoesOnToTheWelcomeOrMainScreen() {
        // The welcome flag in features picks where a dismissal goes: true leads to
        // WelcomeActivity.
        val toWelcome = takeover(""""dismissible": true, "forceUpgrade": false""", showWelcome = true)
        toWelcome.findViewById<MaterialButton>(R.id.cancelButton).performClick()
        assertEquals(WelcomeActivity::class.java.name, nextStarted(toWelcome)!!.component!!.className)
        // The takeover finishes itself after going on, so back from the next screen won't return
        // to it.
        assertTrue(toWelcome.isFinishing)

        val toMain = takeover(""""dismissible": true, "forceUpgrade": false""", showWelcome = false)
        // The skip text is a second way to dismiss and goes to the same place as the cancel
        // button.
        toMain.findViewById<TextView>(R.id.skipText).performClick()
        assertEquals(MainActivity::class.java.name, nextStarted(toMain)!!.component!!.className)
    }

    @Test
    fun backGoesOnOnlyWhenTheTakeoverCanBeDismissed() {
        // forceUpgrade wins over dismissible: with both set to true, the cancel button is hidden
        // and back is ignored.
        val forced = takeover(""""dismissible": true, "forceUpgrade": true""")
        assertEquals(View.GONE, forced.findViewById<View>(R.id.cancelButton).visibility)
        forced.onBackPressed()
        // A null here means back started nothing, and together with not finishing this proves the
        // user is held on the screen.
        assertNull(nextStarted(forced))
        assertFalse(forced.isFinishing)

        val optional = takeover(""""dismissible": true, "forceUpgrade": false""")
        optional.onBackPressed()
        assertEquals(MainActivity::class.java.name, nextStarted(optional)!!.component!!.className)
        assertTrue(optional.isFinishing)
    }
}
