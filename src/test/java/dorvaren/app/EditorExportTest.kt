/*
 * Drives the editor's Export flow from start to finish under Robolectric. Each test opens the
 * editor on a clip in the cache directory, loads subtitles into the overlay, taps the toolbar's
 * export action and picks a quality. It then lets the looper and the background export run through
 * settle until the outcome appears. Outcomes are read from started activities, dialogs, window
 * flags, the cache's export directory and the exporter's media cache. Two tests first rewrite the
 * live remote config through reflection, which must happen after the editor is open because it
 * reaches into that editor's configRepository.
 */
package dorvaren.app

import android.net.Uri
import android.os.Looper
import android.view.WindowManager
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import app.ui2.PromoDialog
import dorvaren.app.config.ConfigManager
import dorvaren.app.config.ConfigRepository
import dorvaren.app.config.RemoteConfig
import kotlinx.coroutines.flow.MutableStateFlow
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The editor's Export action: checks, quality, the segmented export, gallery and result. */
@RunWith(RobolectricTestRunner::class)
class EditorExportTest {

    /**
     * A getter rather than a stored value, so the application is looked up again on each use.
     */
    private val app get() = ApplicationProvider.getApplicationContext<DorvarenApplication>()
    /**
     * Tests write this clip's bytes before opening the editor. The failure test deletes it so the
     * transformer has nothing to read.
     */
    private val source = File(app.cacheDir, "clip.mp4")
    /**
     * Two items on the default track whose times overlap from 2000 to 3000 ms.
     */
    private val subtitles = listOf(
        SubtitleItem(id = "a", text = "first line", startTimeMs = 1000, endTimeMs = 3000),
        SubtitleItem(id = "b", text = "second", startTimeMs = 2000, endTimeMs = 4000),
    )

    private fun open() = openEditor("video_uri" to Uri.fromFile(source).toString())

    /**
     * 200 rounds at most: 200 × 50 ms allows up to 10 s of looper time, and 200 × 10 ms allows at
     * least 2 s of real time for the export's background threads.
     */
    private fun settle(done: () -> Boolean) = settleLooper(200, 10, done)

    /**
     * Re-read on each access, so after any action it names the newest dialog. The cast throws if
     * that dialog is not an AlertDialog.
     */
    private val latestDialog get() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Taps Export, goes past the upgrade offer if the config asks for it, and picks High. */
    private fun VideoEditorActivity.exportWithHighQuality() {
        // Subtitles go in before the tap, because with an empty overlay the export stops at the
        // toast checked in withoutSubtitlesNothingIsExported.
        findViewById<TextOverlayView>(R.id.textOverlayView).setSubtitleItems(subtitles)
        val toolbar = findViewById<com.google.android.material.appbar.MaterialToolbar>(R.id.topBar)
        (toolbar.menu.findItem(R.id.action_export).actionView as android.view.ViewGroup).getChildAt(0).performClick()
        // Runs the work the click posted, so the quality dialog exists before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val quality = latestDialog
        // The quality list must offer four entries; position 2 is the one picked below.
        assertEquals(4, quality.listView.adapter.count)
        // performItemClick takes a view, a position and an id. No row view is needed, so null is
        // passed and the position doubles as the id.
        quality.listView.performItemClick(null, 2, 2)
        // Runs the export start that the pick scheduled on the main looper.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The infix and binds tighter than !=, so the window flags are masked first and then the
     * keep-screen-on bit is tested.
     */
    private val VideoEditorActivity.keepsScreenOn
        get() = window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0

    /**
     * The full path: the export runs to the end, lands in the media store and launches the preview
     * activity.
     */
    @Test
    fun exportBurnsTheSubtitlesSavesToTheGalleryAndOpensThePreview() {
        // Bytes 0 to 255 repeated 16 times, so the byte-for-byte comparison below can tell a
        // faithful copy from an empty or zero-filled one.
        source.writeBytes(ByteArray(4096) { it.toByte() })
        val editor = open()
        editor.exportWithHighQuality()
        assertTrue(editor.keepsScreenOn)
        // Held now so its final status, percent and closed state can be checked after the export
        // ends.
        val progress = editor.exportProgressDialog!!

        // peek leaves the intent queued, so the next line can consume it with nextStartedActivity.
        settle { shadowOf(editor).peekNextStartedActivity() != null }
        val started = shadowOf(editor).nextStartedActivity
        assertEquals(ExportedVideoPreviewActivity::class.java.name, started.component!!.className)
        val saved = Uri.parse(started.getStringExtra("video_uri"))
        // A content scheme shows the result was written through the content resolver rather than
        // handed over as a file path.
        assertEquals("content", saved.scheme)
        // The gallery entry holds the export; the working copy in the cache is gone.
        assertTrue(app.contentResolver.openInputStream(saved)!!.use { it.readBytes() }.contentEquals(source.readBytes()))
        // Only files count here. A missing directory also passes, since a null from listFiles()
        // becomes an empty list.
        assertFalse(File(app.cacheDir, "export").listFiles().orEmpty().any { it.isFile })
        // The progress dialog followed the export to its end before it closed.
        assertEquals("Export completed", progress.statusText!!.text.toString())
        assertEquals("100%", progress.percentText!!.text.toString())
        assertNull(progress.dialog)
        assertFalse(editor.keepsScreenOn)
        assertTrue(editor.isFinishing)
        // The completion is shown once: nothing opens the preview again later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // The earlier read consumed the first launch, so a second launch would show up here.
        assertNull(shadowOf(editor).nextStartedActivity)
        // Nor is the progress still polled: nothing is left on the main looper.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
    }

    /**
     * With the local flag off, the editor shows its own completion dialog and launches nothing.
     */
    @Test
    fun withThePreviewSwitchedOffTheCompleteDialogShows() {
        source.writeBytes(ByteArray(1024))
        // commit() writes synchronously, so the flag is stored before open() builds the editor.
        app.getSharedPreferences("feature_flags", 0).edit().putBoolean("show_exported_video_after_burn", false).commit()
        val editor = open()
        editor.exportWithHighQuality()

        // findViewById can return null while a different dialog is the latest one, hence the safe
        // call inside the wait.
        settle { latestDialog.findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)?.text == "Export Complete!" }
        assertEquals("Export Complete!", latestDialog.findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertNull(shadowOf(editor).nextStartedActivity)
        // Confirming the completion dialog finishes the editor.
        latestDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(editor.isFinishing)
    }

    /**
     * No subtitles are set and no clip is written. The test expects only the toast and no progress
     * dialog.
     */
    @Test
    fun withoutSubtitlesNothingIsExported() {
        val editor = open()
        val toolbar = editor.findViewById<com.google.android.material.appbar.MaterialToolbar>(R.id.topBar)
        (toolbar.menu.findItem(R.id.action_export).actionView as android.view.ViewGroup).getChildAt(0).performClick()
        assertEquals("No subtitles found. Please transcribe audio first.", ShadowToast.getTextOfLatestToast())
        assertNull(editor.exportProgressDialog)
    }

    @Test
    fun cancelStopsTheTransformerAndNothingIsSaved() {
        source.writeBytes(ByteArray(1024))
        val editor = open()
        editor.exportWithHighQuality()
        // Waits until a transformer exists, so the cancel hits a running export.
        settle { editor.videoExporter?.transformer != null }

        // The progress dialog's action button serves as Cancel during the export.
        editor.exportProgressDialog!!.actionButton!!.performClick()
        // A condition that never holds runs all 200 rounds, giving a late completion or save every
        // chance to appear before the checks.
        settle { false }
        assertNull(shadowOf(editor).nextStartedActivity)
        assertFalse(File(app.cacheDir, "export").listFiles().orEmpty().any { it.isFile })
        // The dialog holder stays set after cancelling; only its dialog is gone.
        assertNull(editor.exportProgressDialog!!.dialog)
        assertFalse(editor.keepsScreenOn)
        // Unlike completion, cancelling leaves the editor open.
        assertFalse(editor.isFinishing)
    }

    @Test
    fun aFailedExportOffersRetry() {
        // No source file: the transformer cannot read the video.
        source.delete()
        val editor = open()
        editor.exportWithHighQuality()
        // getButton can be null while the latest dialog is the quality or progress one, hence the
        // safe call.
        settle { latestDialog.getButton(AlertDialog.BUTTON_POSITIVE)?.text == "Retry Export" }
        val retry: Button = latestDialog.getButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Retry Export", retry.text.toString())

        // Restoring the clip before the click lets the second attempt succeed and reach the
        // preview.
        source.writeBytes(ByteArray(1024))
        retry.performClick()
        settle { shadowOf(editor).peekNextStartedActivity() != null }
        assertEquals(ExportedVideoPreviewActivity::class.java.name, shadowOf(editor).nextStartedActivity.component!!.className)
    }
    @Test
    fun theFreeExportOfferComesFirstAndContinuingFreeLeadsToTheQualityChoice() {
        val editor = open()
        // The config changes after open(), because it reaches into this editor's repository, and
        // before the tap that reads it.
        offerTheFreeExportWithTheUpgradeFirst(editor)
        editor.findViewById<TextOverlayView>(R.id.textOverlayView).setSubtitleItems(subtitles)
        val toolbar = editor.findViewById<com.google.android.material.appbar.MaterialToolbar>(R.id.topBar)
        (toolbar.menu.findItem(R.id.action_export).actionView as android.view.ViewGroup).getChildAt(0).performClick()

        // With the upgrade offered first, the newest dialog is the promo, not the quality list.
        val promo = ShadowDialog.getLatestDialog() as PromoDialog
        val continueFree = promo.findViewById<android.widget.TextView>(R.id.secondaryButton)
        assertEquals("Continue Free", continueFree.text.toString())
        continueFree.performClick()
        // No ad is loaded here, so the export goes on after a short pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertFalse(promo.isShowing)
        // Once the promo has closed, the quality list with its four entries is the latest dialog.
        assertEquals(4, latestDialog.listView.adapter.count)
    }

    @Test
    fun continuingFreeExportsOnlyTheEnabledTracks() {
        source.writeBytes(ByteArray(1024))
        val editor = open()
        offerTheFreeExportWithTheUpgradeFirst(editor)
        // A second track, switched off on the timeline.
        editor.findViewById<TextOverlayView>(R.id.textOverlayView).setSubtitleItems(subtitles + SubtitleItem(id = "c", text = "hidden", startTimeMs = 1000, endTimeMs = 3000, track = 1))
        // Track 0 is on and track 1 is off; the hidden item sits on track 1.
        editor.findViewById<TimelineView>(R.id.timelineView).setTrackStates(mapOf(0 to true, 1 to false))
        val toolbar = editor.findViewById<com.google.android.material.appbar.MaterialToolbar>(R.id.topBar)
        (toolbar.menu.findItem(R.id.action_export).actionView as android.view.ViewGroup).getChildAt(0).performClick()
        (ShadowDialog.getLatestDialog() as PromoDialog).findViewById<android.widget.TextView>(R.id.secondaryButton).performClick()
        // The same 300 ms pause as in the previous test, before the quality list appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // Position 2, the same choice exportWithHighQuality makes.
        latestDialog.listView.performItemClick(null, 2, 2)

        settle { shadowOf(editor).peekNextStartedActivity() != null }
        // The exporter's media cache keys embed each rendered text between |t= and |. A text's
        // presence in the keys therefore shows it was rendered, and its absence shows it was
        // skipped.
        val rendered = editor.videoExporter!!.mediaCache.cache.snapshot().keys
        assertTrue(rendered.any { "|t=first line|" in it })
        assertFalse(rendered.any { "|t=hidden|" in it })
    }

    // The config a server could send: exports earn an ad, offered with the upgrade first.
    private fun offerTheFreeExportWithTheUpgradeFirst(editor: VideoEditorActivity) {
        // Reads the private configManager of the editor's ConfigRepository and then its private
        // _currentConfig flow by reflection; renaming either field makes getDeclaredField throw
        // NoSuchFieldException. Assigning value publishes to the flow's collectors, and copy
        // leaves every other config field as it was.
        val manager = ConfigRepository::class.java.getDeclaredField("configManager").apply { isAccessible = true }.get(editor.configRepository)
        @Suppress("UNCHECKED_CAST")
        val state = ConfigManager::class.java.getDeclaredField("_currentConfig").apply { isAccessible = true }.get(manager) as MutableStateFlow<RemoteConfig>
        val appLovin = state.value.appLovin
        state.value = state.value.copy(appLovin = appLovin.copy(isEnabled = true, adTriggers =
            appLovin.adTriggers.copy(freeExport = appLovin.adTriggers.freeExport.copy(enabled = true, showUpgradeBefore = true))))
    }
}
