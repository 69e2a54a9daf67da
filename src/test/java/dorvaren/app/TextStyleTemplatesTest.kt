/*
 * Robolectric tests for the editor's text style panel and template panel, driven through the same
 * views, sliders and dialogs a user would touch. Each test opens the editor with two
 * non-overlapping subtitles, selects the first one and changes it through a panel. It then answers
 * the apply dialog and checks which subtitles changed, and that each one kept its text. The last
 * test saves through the project repository's preferences, waits until the stored JSON shows each
 * change, and reopens the project to compare every style.
 */
package dorvaren.app

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.GridLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.SeekBar
import androidx.test.core.app.ApplicationProvider
import app.ui2.AppGraph
import app.ui2.ProjectRepository
import app.ui2.TemplatesFragment
import app.ui2.TextStyleFragment
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TextStyleTemplatesTest {

    private val app get() = ApplicationProvider.getApplicationContext<DorvarenApplication>()

    private fun open(vararg extras: Pair<String, String>) = openEditor(*extras)

    /**
     * The looper is run until done returns true. By default done never returns true, so the looper
     * simply runs its full limit.
     */
    private fun settle(done: () -> Boolean = { false }) = settleLooper(100, 10, done)

    private val VideoEditorActivity.overlay get() = findViewById<TextOverlayView>(R.id.textOverlayView)
    private val VideoEditorActivity.stylePanel
        get() = supportFragmentManager.findFragmentById(R.id.layerControlFragmentContainer) as TextStyleFragment
    private val VideoEditorActivity.templates
        get() = supportFragmentManager.findFragmentById(R.id.templatesFragmentContainer) as TemplatesFragment
    /**
     * The editor's toolbar actions are LinearLayouts, so a click on one runs the same handler a
     * user's tap would.
     */
    private fun VideoEditorActivity.click(id: Int) = findViewById<LinearLayout>(id).performClick()
    /**
     * This uses first, so an unknown id throws instead of giving null, and a test fails at once
     * when a subtitle is missing.
     */
    private fun VideoEditorActivity.item(id: String) = overlay.getSubtitleItems().first { it.id == id }

    /** A user's drag on one of the panel's sliders. */
    private fun TextStyleFragment.drag(id: Int, progress: Int) {
        val bar = requireView().findViewById<SeekBar>(id)
        // The listener is called with fromUser set to true, which is how the panel tells a drag
        // apart from progress set in code.
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, progress, true)
    }

    /**
     * The apply and preview dialogs are found through the latest dialog Robolectric has seen, so
     * each answer must follow right after the click that opened its dialog.
     */
    private fun latestDialogButton(id: Int): View = ShadowDialog.getLatestDialog().findViewById(id)

    private fun twoSubtitles(editor: VideoEditorActivity) {
        editor.overlay.setSubtitleItems(listOf(
            SubtitleItem(id = "a", text = "first", startTimeMs = 0, endTimeMs = 2000),
            SubtitleItem(id = "b", text = "second", startTimeMs = 2000, endTimeMs = 4000),
        ))
        // Selecting "a" makes it the target of every change, and "b" is the subtitle that shows
        // whether a change spread further.
        editor.overlay.selectSubtitle("a")
    }

    @Test
    fun theStylePanelStylesTheSelectedSubtitleLiveAndItsApplyDialogChoices() {
        val editor = open("video_uri" to "file:///sdcard/Movies/clip.mp4")
        twoSubtitles(editor)
        val panel = editor.findViewById<View>(R.id.layerControlPanelContainer)
        // The edit action opens the style panel for the selected subtitle and fills the panel
        // container with TextStyleFragment.
        editor.click(R.id.timelineEditButton)
        assertEquals(View.VISIBLE, panel.visibility)
        val style = editor.stylePanel

        // Sliders and the colour picker change the selected subtitle at once.
        style.drag(R.id.fontSizeSeekBar, 10)
        // The font size slider is offset by 2: progress 10 gives 12f, 14 gives 16f and 18 gives
        // 20f in the other steps.
        assertEquals(12f, editor.item("a").style.fontSize)
        style.drag(R.id.shadowDxSeekBarFont, 4)
        // The shadow slider is centred on 10, so progress 4 gives 4 - 10 = -6f.
        assertEquals(-6f, editor.item("a").style.shadowX)
        style.drag(R.id.outlineWidthSeekBar, 3)
        // The outline slider maps one to one: progress 3 gives a 3f stroke width percent.
        assertEquals(3f, editor.item("a").style.strokeWidthPercent)
        style.requireView().findViewById<Button>(R.id.backgroundColorPickerButton).performClick()
        // The colour grid nests its swatches: child 0 of the grid is a group, and that group's
        // child 1 is the row of basic colours.
        val grid = ShadowDialog.getLatestDialog().findViewById<GridLayout>(R.id.colorGrid)
        val basic = (grid.getChildAt(0) as ViewGroup).getChildAt(1) as ViewGroup
        basic.getChildAt(2).performClick() // red, the third basic colour
        assertEquals(android.graphics.Color.RED, editor.item("a").backgroundColor)
        // Choosing a background colour also switches the background on, because the colour alone
        // would not be drawn.
        assertTrue(editor.item("a").hasBackground)
        assertEquals("second", editor.item("b").text)
        // Until a choice is made in the apply dialog, "b" must keep the default style exactly, so
        // the live changes reached only the selection.
        assertEquals(SubtitleItem().style, editor.item("b").style)

        // Done with changes asks how to apply them: Apply Once leaves the other subtitle alone.
        val done = style.requireView().findViewById<ImageButton>(R.id.doneButton)
        done.performClick()
        latestDialogButton(R.id.applyOnceButton).performClick()
        // Apply Once answers the dialog for the selected subtitle only.
        assertEquals(SubtitleItem().style, editor.item("b").style)
        // Apply to All gives the whole track the style, each subtitle keeping its text.
        style.drag(R.id.fontSizeSeekBar, 14)
        done.performClick()
        latestDialogButton(R.id.applyToAllButton).performClick()
        // 16f comes from the second font size drag (14 + 2), so Apply to All copied the style as
        // it stood when Done was pressed.
        assertEquals(16f, editor.item("b").style.fontSize)
        assertEquals("second", editor.item("b").text)
        // The background set before Apply Once carries to "b" as well, so Apply to All copies
        // every style field and keeps only the text.
        assertTrue(editor.item("b").hasBackground)
        // Cancel closes the panel and playback controls come back.
        style.drag(R.id.shadowRadiusSeekBar, 7)
        done.performClick()
        latestDialogButton(R.id.cancelButton).performClick()
        // The panel is hidden on a later looper pass, so the test waits for it before asserting.
        settle { panel.visibility == View.GONE }
        assertEquals(View.GONE, panel.visibility)
        assertEquals(View.VISIBLE, editor.findViewById<View>(R.id.playerControls).visibility)
    }

    @Test
    fun aTemplateIsPreviewedThenCancelledAppliedOrKept() {
        val editor = open("video_uri" to "file:///sdcard/Movies/clip.mp4")
        twoSubtitles(editor)
        val before = editor.item("a")
        val panel = editor.findViewById<View>(R.id.templatesPanelContainer)
        editor.click(R.id.timelineTemplatesButton)
        assertEquals(View.VISIBLE, panel.visibility)
        // The templates panel builds one card per template. At least four are needed, because
        // cards 0, 2 and 3 are tapped below.
        val cards = editor.templates.requireView().findViewById<GridLayout>(R.id.templatesGrid)
        assertTrue(cards.childCount > 2)

        // A tap previews the template on the selected subtitle.
        cards.getChildAt(2).performClick()
        // pendingStyle holds the style being previewed until a choice is made, so the expected
        // values are read from it and not written out here.
        val template = editor.templates.pendingStyle!!
        assertEquals(template.color, editor.item("a").style.color)
        assertEquals(template.hasBackground, editor.item("a").hasBackground)
        // The style carries the subtitle's text, and applying a template must leave that text as
        // it was.
        assertEquals("first", editor.item("a").style.text)
        // Back while previewing asks; Cancel restores the style from before the preview.
        editor.onBackPressedDispatcher.onBackPressed()
        latestDialogButton(R.id.btnCancel).performClick()
        // Cancel restores both the style and the background flag as they were before the first
        // tap.
        assertEquals(before.style, editor.item("a").style)
        assertEquals(before.hasBackground, editor.item("a").hasBackground)

        // Apply to All styles every subtitle of the track.
        cards.getChildAt(3).performClick()
        val applied = editor.templates.pendingStyle!!
        editor.onBackPressedDispatcher.onBackPressed()
        // This button is the Apply to All choice, and the panel stays open after it.
        latestDialogButton(R.id.btnSendTo).performClick()
        assertEquals(applied.color, editor.item("b").style.color)
        assertEquals(applied.strokeWidthPercent, editor.item("b").style.strokeWidthPercent)
        assertEquals("second", editor.item("b").style.text)
        assertEquals(View.VISIBLE, panel.visibility)

        // Apply to This keeps the previewed template and closes the panel.
        cards.getChildAt(0).performClick()
        val kept = editor.templates.pendingStyle!!
        // Card 0 must differ from card 3 in colour or background, or the checks after Apply to
        // This could pass without anything being applied.
        assertNotEquals(kept.color to kept.hasBackground, applied.color to applied.hasBackground)
        editor.onBackPressedDispatcher.onBackPressed()
        latestDialogButton(R.id.btnSendToAll).performClick()
        settle { panel.visibility == View.GONE }
        assertEquals(View.GONE, panel.visibility)
        assertEquals(kept.color, editor.item("a").style.color)
        assertEquals(kept.hasBackground, editor.item("a").hasBackground)
        // Once the panel closes, the editor's currentStyle is cleared.
        assertNull(editor.currentStyle)
    }

    @Test
    fun stylesAndTemplatesSurviveSavingAndReopening() {
        val repository = (app.generatedComponent() as AppGraph).projectRepositoryProvider.get() as ProjectRepository
        // The project is created through the repository and not the UI, so the test has an id to
        // open, and the looper can then load the project.
        val projectId = runBlocking {
            repository.createProject("clip", "/sdcard/Movies/clip.mp4", "file:///sdcard/Movies/clip.mp4", 10_000,
                emptyList(), emptyMap(), emptyMap(), "en")
        }
        val editor = open("project_id" to projectId)
        // The project has finished loading once the timeline has track labels. The subtitles are
        // set only after that, so a late load can't replace them.
        settle { editor.findViewById<TimelineView>(R.id.timelineView).getTrackLabels().isNotEmpty() }
        twoSubtitles(editor)

        // A template applied to all, then one subtitle's own size from the style panel.
        editor.click(R.id.timelineTemplatesButton)
        val cards = editor.templates.requireView().findViewById<GridLayout>(R.id.templatesGrid)
        cards.getChildAt(1).performClick()
        editor.onBackPressedDispatcher.onBackPressed()
        latestDialogButton(R.id.btnSendTo).performClick()
        // Applying to all saves the project, and the test waits until the stored metadata holds
        // "b"'s text before the next change.
        settle { repository.prefs.getString("project_meta_$projectId", null)?.contains("second") == true }
        editor.click(R.id.timelineEditButton)
        editor.stylePanel.drag(R.id.fontSizeSeekBar, 18)
        editor.stylePanel.requireView().findViewById<ImageButton>(R.id.doneButton).performClick()
        latestDialogButton(R.id.applyOnceButton).performClick()
        val saved = listOf(editor.item("a"), editor.item("b"))
        assertEquals(20f, saved[0].style.fontSize)
        // The wait is for the exact saved value: progress 18 + 2 gives 20.0 in the JSON, so
        // reopening reads the size set by Apply Once.
        settle { repository.prefs.getString("project_meta_$projectId", null)?.contains("\"fontSize\":20.0") == true }

        val reopened = open("project_id" to projectId)
        settle { reopened.overlay.getSubtitleItems().size == 2 }
        for (item in saved) {
            val back = reopened.item(item.id)
            // The expected style takes its position from the reopened item, so this compares every
            // other field. The position is then compared by its x and y alone.
            assertEquals(item.style.copy(position = back.style.position), back.style)
            assertEquals(item.style.position.x to item.style.position.y, back.style.position.x to back.style.position.y)
            assertEquals(listOf(item.hasBackground, item.backgroundColor, item.backgroundPadding),
                listOf(back.hasBackground, back.backgroundColor, back.backgroundPadding))
        }
    }
}
