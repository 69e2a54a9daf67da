/*
 * Drives MultiTaskRunnable with an export error on an editor built by Robolectric, once while the
 * editor is alive and once after finish. It checks which dialog is the latest and whether the
 * keep-screen-on flag was cleared.
 */
package app.dispatch

import android.content.Intent
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import app.ui2.ExportProgressDialog
import dorvaren.app.VideoEditorActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MultiTaskRunnableTest {

    /**
     * Buttons are TextViews, so the collected texts include the dialog's button labels as well as
     * its title and message.
     */
    private fun texts(view: android.view.View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun anExportErrorShowsItsDialogOnlyWhileTheEditorIsAliveAndAlwaysLetsTheScreenSleep() {
        val intent = Intent(ApplicationProvider.getApplicationContext(), VideoEditorActivity::class.java)
            .putExtra("video_uri", "file:///sdcard/Movies/clip.mp4")
        // setup() takes the activity through create, start and resume, so it has a window and can
        // host dialogs.
        val editor = Robolectric.buildActivity(VideoEditorActivity::class.java, intent).setup().get()
        editor.exportProgressDialog = ExportProgressDialog(editor, {}, {}, { true })
        // The flag is set beforehand so that the assertion below shows the runnable cleared it.
        editor.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // An exception without a message is reported as "Export failed", with a retry.
        MultiTaskRunnable(25, editor, RuntimeException()).run()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // The title and the default message differ only in case, so both are checked.
        assertTrue(texts(dialog.window!!.decorView).containsAll(listOf("Export Failed", "Export failed")))
        assertEquals("Retry Export", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
        assertEquals(0, editor.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Once the editor is finishing, no dialog is shown, but the screen still may sleep.
        editor.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        editor.finish()
        MultiTaskRunnable(25, editor, RuntimeException("disk full")).run()
        // The same instance means no new dialog was created for the second error.
        assertSame(dialog, ShadowDialog.getLatestDialog())
        assertEquals(0, editor.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
