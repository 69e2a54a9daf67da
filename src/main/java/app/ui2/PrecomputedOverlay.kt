/*
 * Renders subtitle overlay bitmaps ahead of time by sampling the video every 100 ms and keeping a
 * bitmap for each sample time at which at least one subtitle is showing. build walks the samples
 * in order and filters the subtitles active at each time. It then either reuses the bitmap already
 * drawn for that same list of subtitles, or draws a new one by rendering each active subtitle
 * through SubtitleRenderHelper and placing it at its computed position. The time-to-bitmap map,
 * the full subtitle list and the dimensions used go into the returned SubtitleOverlay.
 */
package app.ui2

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.util.Log
import dorvaren.app.SubtitleItem

class PrecomputedOverlay(
    private val dimensions: Pair<Int, Int>,
    private val subtitles: List<SubtitleItem>,
    private val durationMs: Long,
    private val owner: SubtitleUtils
) {
    fun build(): SubtitleOverlay {
        // A zero or negative width or height would make Bitmap.createBitmap throw, so either one
        // falls back to a 1x1 canvas.
        val safeDimensions = if (dimensions.first <= 0 || dimensions.second <= 0) {
            io.sentry.android.core.SentryLogcatAdapter.w(
                "PrecomputedOverlay",
                "Received invalid dimensions ${dimensions.first}x${dimensions.second}; defaulting to 1x1"
            )
            Pair(1, 1)
        } else {
            dimensions
        }

        Log.d(
            "PrecomputedOverlay",
            "Pre-computing ALL frames for ${subtitles.size} subtitles over ${durationMs}ms"
        )

        val frameMap = mutableMapOf<Long, Bitmap>()
        // Frames that show the same subtitles share one bitmap, drawn at the first of them.
        val bitmapsBySubtitles = mutableMapOf<List<SubtitleItem>, Bitmap>()

        val frameTime = 100L
        // Integer division drops any partial interval: 2550 ms gives 25, and the inclusive loop
        // below then samples 0, 100, ..., 2500 ms, which is 26 times.
        val totalFrames = (durationMs / frameTime).toInt()
        Log.d(
            "PrecomputedOverlay",
            "Computing $totalFrames frames at ${frameTime}ms intervals"
        )

        for (frameIndex in 0..totalFrames) {
            val timeMs = frameIndex * frameTime
            val activeSubtitles: List<SubtitleItem> =
                subtitles.filter { subtitle -> timeMs >= subtitle.startTimeMs && timeMs < subtitle.endTimeMs }
            // Times with no subtitle showing get no map entry, so the overlay holds keys only for
            // covered times.
            if (activeSubtitles.isEmpty()) continue
            // The key is the filtered list itself, compared element by element in subtitle order,
            // and a hit stores the shared bitmap and skips all drawing.
            bitmapsBySubtitles[activeSubtitles]?.let { frameMap[timeMs] = it; continue }

            val size = if (safeDimensions.first > 0 && safeDimensions.second > 0) {
                safeDimensions
            } else {
                Pair(1, 1)
            }
            // Every set of subtitles holds its own full-size ARGB_8888 bitmap at 4 bytes per pixel, so
            // 1080x1920 is about 8.3 MB per set.
            val overlayBitmap =
                Bitmap.createBitmap(size.first, size.second, Bitmap.Config.ARGB_8888)
            val overlayCanvas = Canvas(overlayBitmap)

            val paint = Paint(Paint.ANTI_ALIAS_FLAG)

            // Subtitles are drawn in list order onto one canvas, so later ones paint over earlier
            // ones where they overlap.
            activeSubtitles.forEach { subtitle ->
                val subtitleBitmap = SubtitleRenderHelper.renderFullResSubtitle(size.first, size.second, subtitle)
                val position =
                    SubtitleRenderHelper.calculateSubtitlePosition(subtitle, subtitleBitmap, size.first, size.second)
                if (!subtitleBitmap.isRecycled) {
                    overlayCanvas.drawBitmap(subtitleBitmap, position.x, position.y, paint)
                }
            }
            frameMap[timeMs] = overlayBitmap
            // Registering the new bitmap under its subtitle list lets later samples with the same
            // set reuse it instead of drawing again.
            bitmapsBySubtitles[activeSubtitles] = overlayBitmap
        }

        Log.d(
            "PrecomputedOverlay",
            "Pre-computed ${frameMap.size} unique frames - export will be lightning fast!"
        )

        return SubtitleOverlay(
            bitmapCache = frameMap,
            subtitles = subtitles,
            videoDimensions = safeDimensions
        )

    }
}

/** The overlay PrecomputeOverlaysJob hands to the transformer: every 100 ms frame of the video, drawn ahead. */
internal fun precomputeOverlay(dimensions: Pair<Int, Int>, subtitles: List<SubtitleItem>, durationMs: Long, owner: SubtitleUtils): SubtitleOverlay =
    PrecomputedOverlay(dimensions, subtitles, durationMs, owner).build()
