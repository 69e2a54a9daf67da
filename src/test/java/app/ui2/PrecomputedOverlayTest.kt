/*
 * Checks PrecomputeOverlaysJob, which turns subtitles into a single effect holding a
 * SubtitleOverlay with one bitmap per 100 ms step. For a 200 to 500 ms subtitle on a 1280x720
 * frame, only steps 200, 300 and 400 get frame-sized bitmaps. A time with no subtitle gets a
 * bitmap 32 pixels wide. getBitmap's argument is 1000 times the millisecond keys, so 300_000 reads
 * key 300.
 */
package app.ui2

import androidx.test.core.app.ApplicationProvider
import app.cache.BitmapCacheHolder
import dorvaren.app.SubtitleItem
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrecomputedOverlayTest {
    @Test
    fun eachSubtitledTenthOfASecondGetsAFrameSizedBitmap() = runBlocking {
        val cache = BitmapCacheHolder(ApplicationProvider.getApplicationContext())
        val subtitles = listOf(SubtitleItem(text = "hi", startTimeMs = 200, endTimeMs = 500))
        val effect = PrecomputeOverlaysJob(subtitles, cache, 1280 to 720, 1050).run().single()
        val overlay = effect.overlays.single() as SubtitleOverlay

        // Start inclusive, end exclusive: 200, 300 and 400 ms; times without a subtitle get none.
        assertEquals(setOf(200L, 300L, 400L), overlay.bitmapCache.keys)
        assertEquals(1280 to 720, overlay.getBitmap(300_000).let { it.width to it.height })
        assertEquals(32, overlay.getBitmap(600_000).width)
    }

    @Test
    fun framesShowingTheSameSubtitlesShareOneBitmap() = runBlocking {
        val cache = BitmapCacheHolder(ApplicationProvider.getApplicationContext())
        val subtitles = listOf(SubtitleItem(text = "hi", startTimeMs = 0, endTimeMs = 500), SubtitleItem(text = "there", startTimeMs = 300, endTimeMs = 400))
        val overlay = PrecomputeOverlaysJob(subtitles, cache, 1280 to 720, 500).run().single().overlays.single() as SubtitleOverlay

        // At 0 and 400 ms only "hi" is visible, so both keys share one bitmap; at 300 ms the two
        // subtitles overlap and get a different one.
        assertSame(overlay.bitmapCache[0L], overlay.bitmapCache[400L])
        assertNotSame(overlay.bitmapCache[0L], overlay.bitmapCache[300L])
    }
}
