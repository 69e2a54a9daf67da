/*
 * Robolectric tests for VideoEditorActivity. Each test opens the editor with a video URI, or with
 * a project id created in the project repository, and then uses the timeline actions, the seek bar
 * and the back press. The overlay, the timeline and the player are kept in step: changes made on
 * one must show up on the others. Saving goes through the repository's preferences, and the tests
 * wait on the stored JSON before they reopen a project. No media is decoded, so the duration and
 * playback state the player would report are supplied by hand.
 */
package dorvaren.app

import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.core.app.ApplicationProvider
import app.ui2.AppGraph
import app.ui2.ProjectRepository
import app.ui2.SeekBarListener
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VideoEditorActivityTest {

    private val app get() = ApplicationProvider.getApplicationContext<DorvarenApplication>()

    private fun open(vararg extras: Pair<String, String>) = openEditor(*extras)

    private fun settle(done: () -> Boolean = { false }) = settleLooper(100, 10, done)

    private val VideoEditorActivity.overlay get() = findViewById<TextOverlayView>(R.id.textOverlayView)
    private val VideoEditorActivity.timeline get() = findViewById<TimelineView>(R.id.timelineView)
    private fun VideoEditorActivity.click(id: Int) = findViewById<LinearLayout>(id).performClick()

    @Test
    fun addDeleteAndSelectWorkAtThePlayhead() {
        val editor = open("video_uri" to "file:///sdcard/Movies/clip.mp4")
        assertFalse(editor.isFinishing)
        // The overlay keeps subtitles inside the video frame as the remote config says.
        assertEquals(editor.configRepository.enforceSubtitleBounds, editor.overlay.enforceSubtitleBounds)

        editor.click(R.id.timelineAddButton)
        val added = editor.overlay.getSubtitleItems().single()
        assertEquals("New Subtitle", added.text)
        // With the playhead at 0, Add creates a subtitle from 0 to 3000 ms and selects it on both
        // the overlay and the timeline.
        assertEquals(0L to 3000L, added.startTimeMs to added.endTimeMs)
        assertEquals(added.id, editor.overlay.getSelectedSubtitleItem()?.id)
        assertEquals(added.id, editor.timeline.selectedSubtitleId)
        assertEquals("Added subtitle at 00:00", ShadowToast.getTextOfLatestToast())

        // Delete removes the selected subtitle, which is the one just added.
        editor.click(R.id.timelineDeleteButton)
        assertTrue(editor.overlay.getSubtitleItems().isEmpty())

        // With the playhead (0 ms) in a gap, the nearest subtitle is selected and the editor seeks
        // to its start; Delete then removes that one.
        val far = SubtitleItem(id = "far", text = "far", startTimeMs = 9000, endTimeMs = 10000)
        val near = SubtitleItem(id = "near", text = "near", startTimeMs = 2000, endTimeMs = 4000)
        editor.overlay.setSubtitleItems(listOf(far, near))
        // With nothing selected, Delete first picks the subtitle nearest the playhead: "near"
        // starts 2000 ms away and "far" 9000 ms away.
        editor.click(R.id.timelineDeleteButton)
        assertEquals(listOf("far"), editor.overlay.getSubtitleItems().map { it.id })
        // The editor also seeks to the start of the deleted subtitle, and the overlay's time shows
        // that.
        assertEquals(2000L, editor.overlay.currentVideoTime)
    }

    @Test
    fun seekBarMuteAndTimelineDriveTheOverlay() {
        val editor = open("video_uri" to "file:///sdcard/Movies/clip.mp4")
        val seekBar = editor.findViewById<android.widget.SeekBar>(R.id.seekBar)
        // The duration the player reports once ready (no media is decoded here).
        editor.timeline.duration = 120_000

        shadowOf(seekBar).onSeekBarChangeListener.onProgressChanged(seekBar, 65_000, true)
        // 65,000 ms is 65 s, shown as 01:05.
        assertEquals("01:05", editor.findViewById<android.widget.TextView>(R.id.timeDisplay).text.toString())
        assertEquals(65_000L, editor.overlay.currentVideoTime)
        assertEquals(65_000L, editor.timeline.currentTime)

        // This view id is the mute toggle. Each click flips the player volume between 0 and 1.
        val mute = editor.findViewById<View>(R.id.addTextButton)
        mute.performClick()
        assertEquals(0f, editor.player!!.volume)
        mute.performClick()
        assertEquals(1f, editor.player!!.volume)

        val original = SubtitleItem(id = "a", text = "hello", startTimeMs = 1000, endTimeMs = 3000)
        val translated = SubtitleItem(id = "t", text = "hallo", startTimeMs = 1000, endTimeMs = 3000, track = 1)
        editor.overlay.setSubtitleItems(listOf(original, translated))
        // A selection on the overlay shows the timing handles on the timeline; dragging one
        // retimes the subtitle.
        editor.overlay.selectSubtitle("a")
        assertEquals("a", editor.timeline.selectedSubtitleId)
        // The timeline's callback is invoked directly, as a handle drag would invoke it. The
        // editor then writes the new end time onto the selected overlay item.
        editor.timeline.onTextTimingChanged!!.invoke(1000, 3500)
        assertEquals(3500L, editor.overlay.getSubtitleItems().first { it.id == "a" }.endTimeMs)
        // A bar tapped on the timeline is selected on the overlay.
        editor.timeline.onSubtitleSelected!!.invoke("t")
        assertEquals("t", editor.overlay.getSelectedSubtitleItem()?.id)
        // Switching the translation track off hides it in the preview.
        editor.timeline.setTrackStates(mapOf(0 to true, 1 to false))
        // The editor passes the timeline's full map on to the overlay, so setTrackStates must run
        // before this call.
        editor.timeline.onTrackEnabledChanged!!.invoke(1, false, editor.timeline.getEnabledTrackMap())
        assertEquals(setOf(0), editor.overlay.enabledTracks)
    }

    @Test
    fun anUnsupportedFormatIsRefusedWithItsMessage() {
        // The format is judged by the file extension. xyz is not among the supported ones, so the
        // editor closes at once.
        val editor = open("video_uri" to "file:///sdcard/Movies/clip.xyz")

        assertTrue(editor.isFinishing)
        // Only the start of the toast is checked, because the list of supported formats after it
        // comes from config.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unsupported video format: xyz. Supported formats: "))
    }

    @Test
    fun aSavedProjectReopensWithItsSubtitlesTrackStatesAndLabels() {
        val repository = (app.generatedComponent() as AppGraph).projectRepositoryProvider.get() as ProjectRepository
        val projectId = runBlocking {
            repository.createProject("clip", "/sdcard/Movies/clip.mp4", "file:///sdcard/Movies/clip.mp4", 10_000,
                emptyList(), emptyMap(), emptyMap(), "en")
        }
        val editor = open("project_id" to projectId)
        // The editor must finish loading the project before the test changes it, or the load could
        // replace the new subtitle.
        settle { editor.timeline.getTrackLabels().isNotEmpty() || editor.overlay.getSubtitleItems().isNotEmpty() }
        editor.click(R.id.timelineAddButton)
        val subtitles = editor.overlay.getSubtitleItems()
        editor.timeline.setTrackStates(mapOf(0 to true, 1 to false))
        // The label is stored as the code "en", and it shows as "English" after reopening.
        editor.timeline.setTrackLabel(0, "en")

        // Export saves the project before asking for the quality.
        val exportButton = (editor.findViewById<com.google.android.material.appbar.MaterialToolbar>(R.id.topBar)
            .menu.findItem(R.id.action_export).actionView as android.view.ViewGroup).getChildAt(0)
        exportButton.performClick()
        // Export saves first, and the test waits until the stored metadata holds the new
        // subtitle's text before it reopens the project.
        settle { repository.prefs.getString("project_meta_$projectId", null)?.contains("New Subtitle") == true }

        val reopened = open("project_id" to projectId)
        settle { reopened.overlay.getSubtitleItems().isNotEmpty() }
        assertEquals(subtitles.map { it.id to it.text }, reopened.overlay.getSubtitleItems().map { it.id to it.text })
        // The track states survive the save and reopen, so track 1 stays off.
        assertEquals(mapOf(0 to true, 1 to false), reopened.timeline.getEnabledTrackMap())
        assertEquals("English", reopened.timeline.getTrackLabels()[0])
    }

    @Test
    fun backClosesTheOpenPanelFirstThenAsksBeforeLeaving() {
        val editor = open("video_uri" to "file:///sdcard/Movies/clip.mp4")
        val panel = editor.findViewById<View>(R.id.layerControlPanelContainer)

        editor.click(R.id.timelineEditButton)
        assertEquals(View.VISIBLE, panel.visibility)
        // The first back press goes to the open panel, which is closed on a later looper pass, and
        // the editor stays open.
        editor.onBackPressedDispatcher.onBackPressed()
        settle { panel.visibility == View.GONE }
        assertEquals(View.GONE, panel.visibility)
        assertFalse(editor.isFinishing)

        // With no panel open, back asks before leaving and does not finish right away.
        editor.onBackPressedDispatcher.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        val exit = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Exit", exit.text.toString())
        exit.performClick()
        // The finish runs from the dialog's click on the main looper, so the looper is idled
        // before checking.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(editor.isFinishing)
    }

    @Test
    fun scrubbingThroughTheSeekBarListenerResumesPlaybackThatWasRunning() {
        val editor = open("video_uri" to "file:///sdcard/Movies/clip.mp4")
        val real = editor.player!!
        // The player reports playing (no media is decoded here); play and pause switch it.
        var playing = true
        // A dynamic proxy of the ExoPlayer interface stands in for the real player. isPlaying,
        // play and pause work on a local flag, and every other call goes to the real player.
        editor.player = java.lang.reflect.Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ExoPlayer::class.java)) { _, method, args ->
            when (method.name) {
                "isPlaying" -> playing
                "play" -> { playing = true; null }
                "pause" -> { playing = false; null }
                else -> method.invoke(real, *(args ?: emptyArray()))
            }
        } as ExoPlayer
        val seekBar = editor.findViewById<android.widget.SeekBar>(R.id.seekBar)
        // The listener is built directly with the editor, so the test drives tracking without
        // touching the seek bar.
        val listener = SeekBarListener(editor, 9)

        listener.onStartTrackingTouch(seekBar)
        // Starting to track a touch pauses the player.
        assertFalse(playing)
        listener.onStopTrackingTouch(seekBar)
        // Stopping resumes playback, because the player was playing when the touch began.
        assertTrue(playing)
        // The real player is put back so that later teardown works on it and not on the proxy.
        editor.player = real
    }
}
