/*
 * Supplies the bitmap drawn on each video frame by a Media3 overlay effect. Frames inside a
 * subtitle's time span get a cached bitmap looked up by 100 ms bucket; all other frames get a
 * shared transparent 32x32 bitmap.
 */
package app.ui2

import android.graphics.Bitmap
import android.graphics.Color
import androidx.core.graphics.createBitmap
import androidx.media3.common.util.UnstableApi
import androidx.media3.effect.BitmapOverlay
import dorvaren.app.SubtitleItem

@UnstableApi
class SubtitleOverlay(
    val bitmapCache: Map<Long, Bitmap?>,
    val subtitles: List<SubtitleItem>,
    val videoDimensions: Pair<Int, Int>
) : BitmapOverlay() {
    private val bucketSize = 100L // 100ms buckets
    /**
     * Created on first use and then reused for every empty frame.
     */
    private val transparentBitmap = lazy {
        createBitmap(32, 32).apply {
            eraseColor(Color.TRANSPARENT)
        }
    }

    override fun getBitmap(presentationTimeUs: Long): Bitmap {
        val timeMs = presentationTimeUs / 1000

        // Quick check if we have any subtitle at this time
        return if (subtitles.any { timeMs >= it.startTimeMs && timeMs < it.endTimeMs }) {
            // Floors to the bucket start, so 1234 ms gives 1200; the lookups then try 1200, 1300
            // and 1100.
            val bucket = timeMs / bucketSize * bucketSize
            // Fall back to the neighbouring buckets before giving up
            bucket.let { bitmapCache[it] } ?: bucket.let { bitmapCache[it + bucketSize] } ?: bucket.let { bitmapCache[it - bucketSize] } ?: transparentBitmap.value
        } else {
            transparentBitmap.value
        }
    }
}
