/*
 * Merges all subtitles into one static overlay image. Each subtitle is rendered concurrently into
 * its own bitmap at the cache-resolved canvas size. The bitmaps are then drawn at their computed
 * positions onto a single canvas-sized bitmap, which becomes a static bitmap overlay.
 */
package app.ui2

import android.graphics.Canvas
import android.graphics.Paint
import androidx.media3.effect.BitmapOverlay
import androidx.media3.effect.OverlayEffect
import androidx.media3.effect.TextureOverlay
import io.sentry.android.core.SentryLogcatAdapter
import dorvaren.app.SubtitleItem
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import app.cache.BitmapCacheHolder
import app.ui2.SubtitleRenderHelper.calculateSubtitlePosition

internal class SubtitleOverlayBuilder(
    private val subtitles: List<SubtitleItem>,
    private val cache: BitmapCacheHolder,
    private val bounds: Pair<Int, Int>,
) {
    suspend fun build(): List<OverlayEffect> {
        if (subtitles.isEmpty()) return emptyList()

        val (maxW, maxH) = cache.resolveCanvasSize(bounds)
        // awaitAll returns the results in subtitle order. If any render throws, coroutineScope
        // cancels the other renders and rethrows.
        val renders = coroutineScope {
            subtitles.map { subtitle ->
                async { renderSubtitle(cache, subtitle, maxW, maxH) }
            }.awaitAll()
        }

        val mergedBitmap = androidx.core.graphics.createBitmap(maxW, maxH)
        val canvas = Canvas(mergedBitmap)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        // Bitmaps are drawn in list order, so later subtitles paint over earlier ones where they
        // overlap.
        for ((subtitle, bitmap) in renders) {
            if (!bitmap.isRecycled) {
                val position = calculateSubtitlePosition(subtitle, bitmap, maxW, maxH)
                canvas.drawBitmap(bitmap, position.x, position.y, paint)
            } else {
                SentryLogcatAdapter.w("SubtitleOverlay", "Skipping recycled bitmap for subtitle: ${subtitle.text}")
            }
        }

        // A static overlay composites this same merged image onto every frame.
        val staticOverlay = BitmapOverlay.createStaticBitmapOverlay(mergedBitmap)
        return listOf(OverlayEffect(listOf(staticOverlay as TextureOverlay)))
    }
}
