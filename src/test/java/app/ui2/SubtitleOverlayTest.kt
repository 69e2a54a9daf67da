/*
 * Checks how SubtitleOverlay picks a bitmap from its map of millisecond buckets for a frame's
 * presentation time, and what it returns where no bucket applies.
 */
package app.ui2

import android.graphics.Bitmap
import dorvaren.app.SubtitleItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SubtitleOverlayTest {
    @Test
    fun framesShowTheirBucketOrANeighbourAndTransparencyOutsideSubtitles() {
        val at1200 = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        val at1500 = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        val overlay = SubtitleOverlay(
            mapOf(1200L to at1200, 1500L to at1500),
            listOf(SubtitleItem(text = "hi", startTimeMs = 1000, endTimeMs = 2000)),
            1280 to 720,
        )
        // getBitmap takes microseconds, so 1_234_567 µs is 1234 ms, which falls in the 1200
        // bucket.
        assertSame(at1200, overlay.getBitmap(1_234_567))
        // 1400 ms has no frame of its own; the next bucket (1500) is tried before the previous.
        assertSame(at1500, overlay.getBitmap(1_400_000))
        // Inside the subtitle with no frame near, and outside it, the overlay is transparent.
        val blank = overlay.getBitmap(1_800_000)
        // The blank bitmap is 32 by 32 rather than the 1280 by 720 frame size, and the same
        // instance serves both inside and outside the subtitle.
        assertEquals(32 to 32, blank.width to blank.height)
        assertSame(blank, overlay.getBitmap(2_500_000))
    }
}
