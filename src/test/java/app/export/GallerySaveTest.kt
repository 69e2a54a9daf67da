/*
 * Checks that GallerySaver copies an exported video into the MediaStore video collection and then
 * deletes the cache file it came from. It also checks that a missing source comes back as a failed
 * Result whose message names the path, rather than as a thrown exception. The first test writes
 * four known bytes and reads them back through the returned content URI.
 */
package app.export

import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import app.ui2.GallerySaver
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GallerySaveTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test
    fun exportedFileGoesToTheGalleryThroughMediaStoreAndTheSourceIsRemoved() = runBlocking {
        val source = File(context.cacheDir, "export.mp4").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        // getOrThrow turns a failed Result into a thrown exception, so a failed save fails the
        // test here rather than later through a null URI.
        val uri = GallerySaver(VideoExporter(context, 0), source.path, "clip.mp4").save().getOrThrow()

        assertTrue(uri.toString().startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString()))
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), context.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
        // Together with the read above, this shows the bytes now live only behind the returned
        // MediaStore URI.
        assertFalse(source.exists())
    }

    @Test
    fun aMissingSourceIsAFailureNotAThrow() = runBlocking {
        // The display name is null here; the failure still comes from the missing file, and the
        // expected message embeds its full cache path.
        val result = GallerySaver(VideoExporter(context, 0), File(context.cacheDir, "none.mp4").path, null).save()
        assertEquals("Source file does not exist: ${File(context.cacheDir, "none.mp4").path}", result.exceptionOrNull()?.message)
    }
}
