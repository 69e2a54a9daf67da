/*
 * Robolectric tests that drive VideoEditorActivity through its language picker against the local
 * backend held by BackendRule, covering transcription, a failed transcription with retry, a
 * paywall reply, cancelling on leave, and translation into a second track. Every test calls open()
 * first. It serves an edited copy of the backend's default config, makes the app fetch it,
 * registers a fake AAC track for a small cache file and opens the editor on that file. Tests then
 * choose a language with pick() and let the main looper run through settle() until a condition
 * holds. Results are read from the overlay, timeline, dialogs, toasts, the backend's key-value
 * store and the saved project. One server is shared by the whole class, so a test that changes the
 * backend's next action resets it in a finally block.
 */
package dorvaren.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import app.ui2.AppGraph
import backend.Backend
import dorvaren.app.config.ConfigManager
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** The editor's transcription and translation against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class VideoEditorTranscriptionTest {

    companion object {
        @get:ClassRule
        @JvmStatic
        val server = BackendRule()
        /**
         * This is a getter, so each use reads the backend the rule holds at that moment.
         */
        private val backend get() = server.backend
    }

    private val app get() = ApplicationProvider.getApplicationContext<DorvarenApplication>()
    /**
     * Casting the generated component to AppGraph reaches the providers that tests use to fetch
     * the ConfigManager and RevenueCatManager.
     */
    private val component get() = app.generatedComponent() as AppGraph

    /** The editor on a video with [seconds] of audio, the backend's config loaded with [edit] applied to its text. */
    private fun open(seconds: Long = 12, edit: (String) -> String = { it }): VideoEditorActivity {
        // The config is edited as plain text. A replace that matches nothing leaves the text as it
        // was, and the test then runs on the unedited default config.
        val config = File.createTempFile("config", ".json").apply { deleteOnExit() }
        config.writeText(edit(Files.readString(Backend.DEFAULT_CONFIG)))
        backend.setConfigFile(config.toPath())
        // The fetch must report success before the editor opens, so the activity starts with the
        // edited config already in the repository.
        assertTrue(runBlocking { (component.configManagerProvider.get() as ConfigManager).fetchAndUpdateConfig() })
        // The file's 16 zero bytes are never parsed as video. The track comes from the
        // ShadowMediaExtractor registration below, which is keyed by this URI.
        val uri = Uri.fromFile(File(app.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(16)) })
        val audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2)
        // Durations are in microseconds: the default 12 s becomes 12 * 1,000,000 = 12,000,000.
        audio.setLong(MediaFormat.KEY_DURATION, seconds * 1_000_000L)
        // The track is registered for the data source of this exact URI, so the editor's extractor
        // finds audio of the given length when it opens the file.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(app, uri, null), audio, ByteArray(64))
        // The file URI goes to openEditor as a string under the video_uri key.
        return openEditor("video_uri" to uri.toString())
    }

    private fun settle(done: () -> Boolean) = settleLooper(400, 20, done)

    /** Checks the row named [name] in the open language picker and presses OK. */
    private fun pick(name: String) {
        // This assumes the picker is the most recently shown dialog, which holds right after
        // showLanguagePicker() or a press of the timeline button.
        val picker = ShadowDialog.getLatestDialog()
        val rows = picker.findViewById<RadioGroup>(R.id.languageRadioGroup)
        (0 until rows.childCount).map { rows.getChildAt(it) }.first {
            it.findViewById<TextView>(R.id.languageName)?.text == name
        }.performClick()
        // Only OK starts the transcription or translation. Checking a row alone does not.
        picker.findViewById<Button>(R.id.okButton).performClick()
    }

    /**
     * These extensions look the view up again on every use, so they always reflect the activity's
     * current layout.
     */
    private val VideoEditorActivity.overlay get() = findViewById<TextOverlayView>(R.id.textOverlayView)
    private val VideoEditorActivity.timeline get() = findViewById<TimelineView>(R.id.timelineView)

    /** The texts the overlay draws at its current time, on a canvas that keeps them. */
    private fun VideoEditorActivity.drawnTexts(): List<String> {
        val texts = mutableListOf<String>()
        // The subclass overrides every drawText and drawTextRun overload the overlay might use.
        // Each one records the text it was given instead of painting it, and the 1×1 bitmap only
        // satisfies the Canvas constructor.
        val canvas = object : Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)) {
            override fun drawText(text: CharSequence, start: Int, end: Int, x: Float, y: Float, paint: Paint) { texts += text.substring(start, end) }
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) { texts += text }
            override fun drawText(text: CharArray, index: Int, count: Int, x: Float, y: Float, paint: Paint) { texts += String(text, index, count) }
            override fun drawTextRun(text: CharSequence, start: Int, end: Int, contextStart: Int, contextEnd: Int, x: Float, y: Float, isRtl: Boolean, paint: Paint) { texts += text.substring(start, end) }
            override fun drawTextRun(text: CharArray, index: Int, count: Int, contextIndex: Int, contextCount: Int, x: Float, y: Float, isRtl: Boolean, paint: Paint) { texts += String(text, index, count) }
        }
        // The view is laid out at 640×360 first, because a view that has never been laid out has
        // no size for the overlay to place text in.
        overlay.layout(0, 0, 640, 360)
        overlay.draw(canvas)
        // distinct() keeps the first-drawn order but counts a text that is drawn more than once
        // only once.
        return texts.distinct()
    }

    /**
     * For the default 12 s clip the backend's transcript runs from word1 to word24. At time 0 the
     * overlay draws only the first item, possibly over several lines, so joining the drawn pieces
     * with spaces must rebuild that item's text.
     */
    @Test
    fun okInThePickerTranscribesTheVideoIntoSavedSubtitlesAndCountsOneVideo() {
        val editor = open()
        editor.showLanguagePicker()
        pick("English")
        settle { editor.isTranscriptionComplete }

        val texts = editor.overlay.getSubtitleItems().map { it.text }
        assertEquals("word1", texts.first().split(" ").first())
        assertEquals("word24", texts.last().split(" ").last())
        assertEquals(texts.first(), editor.drawnTexts().joinToString(" "))
        // Once transcription is complete, the "arriving" overlay is hidden.
        assertEquals(View.GONE, editor.findViewById<View>(R.id.translateOverlay).visibility)
        // One transcription counts one video against the subscription.
        assertEquals(1, editor.subscriptionManager.secureStorage.getVideosUsed())
        // The project is saved asynchronously, so the test waits for it to exist before loading it
        // back.
        settle { editor.currentProject != null }
        val saved = runBlocking { editor.projectRepository.loadProject(editor.currentProject!!.id) }!!
        assertEquals(texts, saved.subtitles.map { it.text })
        assertEquals("en", saved.primaryLanguage)
    }

    /**
     * The edit inserts an api block ahead of transcription that sends requests to an address the
     * test expects to fail, with one retry attempt and a zero poll interval. Transcription
     * therefore fails without running long.
     */
    @Test
    fun aFailedTranscriptionOffersRetryWhichReopensThePicker() {
        val editor = open { it.replace("\"transcription\": {",
            "\"api\": {\"baseURL\": \"http://127.0.0.1:9\", \"alternativeUrl\": null, \"timeout\": 5, \"retryAttempts\": 1, \"pollInterval\": 0.0},\n\"transcription\": {") }
        editor.showLanguagePicker()
        pick("Auto (Detect Language)")
        // The test waits until an AlertDialog is on top and showing, which is the failure dialog.
        settle { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }

        val failed = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Transcription Failed", failed.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        failed.getButton(AlertDialog.BUTTON_POSITIVE).apply { assertEquals("Retry", text.toString()) }.performClick()
        // Idling the looper lets Retry's handler run and show the picker again before the latest
        // dialog is checked.
        shadowOf(Looper.getMainLooper()).idle()
        // The newest dialog holding the language radio group identifies it as the picker.
        assertTrue(ShadowDialog.getLatestDialog().findViewById<View>(R.id.languageRadioGroup) != null)
        // A failed run leaves the overlay with no subtitle items.
        assertTrue(editor.overlay.getSubtitleItems().isEmpty())
    }

    /**
     * setNextAction makes the backend answer the next request with a paywall. The finally block
     * clears it even when settling fails, because the server is shared by every test in the class.
     */
    @Test
    fun aPaywallReplyOpensThePaywallInsteadOfAnError() {
        val editor = open()
        // As the splash does with the config's RevenueCat key
        (component.revenueCatManagerProvider.get() as app.ui2.RevenueCatManager).configure()
        backend.setNextAction("paywall")
        try {
            editor.showLanguagePicker()
            pick("English")
            settle { editor.supportFragmentManager.findFragmentByTag("PaywallDialogFragment") != null }
        } finally {
            backend.setNextAction(null)
        }
        // Waiting until the job is cleared ensures the editor has finished handling the reply
        // before the assertions run.
        settle { editor.transcriptionJob == null }

        assertTrue(editor.supportFragmentManager.findFragmentByTag("PaywallDialogFragment") != null)
        // Every dialog shown so far is checked, not only the latest one, so a failure dialog
        // hidden behind the paywall would still fail the test.
        assertTrue(ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().none {
            it.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text == "Transcription Failed" })
        assertTrue(editor.overlay.getSubtitleItems().isEmpty())
    }

    /**
     * A 60 s clip is used so there are enough chunks that the job is still running when the test
     * presses back.
     */
    @Test
    fun leavingWhileTranscribingCancelsTheJobOnTheBackend() {
        // Job-store polling every 2 s keeps the job running long enough to leave.
        val editor = open(seconds = 60) { it.replace("\"xRequestResponse\": \"sse\"", "\"xRequestResponse\": \"poll\"") }
        editor.showLanguagePicker()
        pick("English")
        // While the chunk under the playhead is pending, the preview says subtitles are arriving.
        val arriving = editor.findViewById<TextView>(R.id.translateOverlay)
        // The test waits for both the job id and the visible overlay, because the id appears
        // before the first pending chunk is reached.
        settle { editor.transcriptionJobId != null && arriving.visibility == View.VISIBLE }
        assertEquals("Subtitles Arriving…", arriving.text.toString())
        assertEquals(View.VISIBLE, arriving.visibility)
        val jobId = editor.transcriptionJobId!!

        // Pressing back during a job asks for confirmation rather than leaving straight away.
        editor.onBackPressedDispatcher.onBackPressed()
        val exit = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Stop & Exit", exit.text.toString())
        exit.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(editor.isFinishing)

        var status = ""
        // The cancel reaches the backend asynchronously. Each pass opens a new connection to the
        // backend's key-value store and reads the job's entry, until the entry says cancelled.
        settle {
            val connection = URL("${backend.baseUrl()}kv/values/$jobId").openConnection() as HttpURLConnection
            connection.setRequestProperty("Authorization", "Bearer test")
            status = connection.inputStream.use { String(it.readBytes()) }
            status.contains("cancelled")
        }
        // The stored entry must be exactly this body, not just contain the word.
        assertEquals("{\"status\":\"cancelled\"}", status)
    }

    /**
     * The two seeded items give the translation known input. The backend answers by prefixing each
     * word with the language code, for example "hello world" becomes "fr:hello fr:world".
     */
    @Test
    fun translateFillsASecondTrackWithTheSameTimingsAndItsLanguageLabel() {
        val editor = open()
        editor.overlay.setSubtitleItems(listOf(
            SubtitleItem(id = "a", text = "hello world", startTimeMs = 0, endTimeMs = 2000),
            SubtitleItem(id = "b", text = "again", startTimeMs = 2000, endTimeMs = 3000)))
        // With subtitles already present, this button opens the picker for a translation.
        editor.findViewById<LinearLayout>(R.id.timelineGenerateSubtitlesButton).performClick()
        pick("French")
        // Translated items go on track 1. The original items stay on track 0.
        settle { editor.overlay.getSubtitleItems().any { it.track == 1 } }

        val second = editor.overlay.getSubtitleItems().filter { it.track == 1 }
        assertEquals(listOf("fr:hello fr:world" to (0L to 2000L), "fr:again" to (2000L to 3000L)),
            second.map { it.text to (it.startTimeMs to it.endTimeMs) })
        // Both tracks are enabled after the translation.
        assertEquals(mapOf(0 to true, 1 to true), editor.timeline.getEnabledTrackMap())
        // The new track is labelled with the language's own name.
        assertEquals("français", editor.timeline.getTrackLabels()[1])
        // The button's label switches to the chosen language.
        assertEquals("French", editor.findViewById<LinearLayout>(R.id.timelineGenerateSubtitlesButton)
            .findViewById<TextView>(R.id.buttonLabel).text.toString())
        // The project keeps both tracks.
        settle { editor.currentProject != null }
        val saved = runBlocking { editor.projectRepository.loadProject(editor.currentProject!!.id) }!!
        // The saved count is 2 original items plus 2 translated items, giving 4.
        assertEquals(4, saved.subtitles.size)
    }

    /**
     * A 2 s clip yields a single item, "word1 word2 word3 word4". After translating it, the
     * overlay draws the track 1 text first and the track 0 text second.
     */
    @Test
    fun aTranslationAfterATranscriptionIsDrawnOnTheVideoOnBothTracks() {
        val editor = open(seconds = 2)
        editor.showLanguagePicker()
        pick("English")
        settle { editor.isTranscriptionComplete }
        editor.findViewById<LinearLayout>(R.id.timelineGenerateSubtitlesButton).performClick()
        pick("French")
        settle { editor.overlay.getSubtitleItems().any { it.track == 1 } }

        assertEquals(listOf("fr:word1 fr:word2 fr:word3 fr:word4", "word1 word2 word3 word4"),
            editor.drawnTexts())
    }

    /**
     * Pointing the translate endpoint at a path the backend does not serve makes the translation
     * request fail.
     */
    @Test
    fun aFailedTranslationSaysSoAndAddsNoTrack() {
        val editor = open { it.replace("{baseUrl}translate", "{baseUrl}nowhere") }
        editor.overlay.setSubtitleItems(listOf(SubtitleItem(id = "a", text = "hello", startTimeMs = 0, endTimeMs = 2000)))
        editor.findViewById<LinearLayout>(R.id.timelineGenerateSubtitlesButton).performClick()
        pick("German")
        settle { ShadowToast.getTextOfLatestToast() == "Translation failed" }

        assertEquals("Translation failed", ShadowToast.getTextOfLatestToast())
        // The overlay still holds exactly the one seeded item, so no translated track was added.
        assertEquals(listOf("hello"), editor.overlay.getSubtitleItems().map { it.text })
    }
}
