/*
 * Tests the exported-video preview screen, launched with a video_path and an optional project_id.
 * One test checks that Next and Edit each start the right screen and finish the preview. The other
 * checks that a missing file replaces the player with a message.
 */
package dorvaren.app

import android.content.Intent
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Pending until MainActivity and VideoEditorActivity compile (PreviewNavigationClickListener names
// both, so the preview screen joins the build with them).
@RunWith(RobolectricTestRunner::class)
class ExportedVideoPreviewActivityTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    /**
     * project_id may be null; putExtra then stores a null string, which getStringExtra reads back
     * as null.
     */
    private fun launch(path: String, projectId: String? = null) = Robolectric.buildActivity(
        ExportedVideoPreviewActivity::class.java,
        Intent(context, ExportedVideoPreviewActivity::class.java).putExtra("video_path", path).putExtra("project_id", projectId),
    ).setup().get()

    @Test
    fun nextGoesToTheProjectListAndEditReopensTheProjectInTheEditor() {
        // Sixteen bytes are enough for the file to exist, and the test asserts only that a player
        // was created.
        val video = File(context.cacheDir, "export.mp4").apply { writeBytes(ByteArray(16)) }
        val first = launch(video.path, "p1")
        assertNotNull(first.player)
        first.fabNext.performClick()
        assertEquals("dorvaren.app.MainActivity", shadowOf(first).nextStartedActivity.component?.className)
        assertTrue(first.isFinishing)

        // A second instance is needed because the first one is already finishing after Next.
        val second = launch(video.path, "p1")
        second.fabEdit.performClick()
        val edit = shadowOf(second).nextStartedActivity
        assertEquals("dorvaren.app.VideoEditorActivity", edit.component?.className)
        assertEquals("p1", edit.getStringExtra("project_id"))
        assertTrue(second.isFinishing)
    }

    @Test
    fun aMissingFileShowsTheMessageInThePlayersPlace() {
        val activity = launch(File(context.cacheDir, "gone.mp4").path)
        // Without the file no player is built, and the player view's first child holds the message
        // instead.
        assertNull(activity.player)
        assertEquals("Unable to load video\nPlease check the file path", (activity.playerView.getChildAt(0) as TextView).text)
    }
}
