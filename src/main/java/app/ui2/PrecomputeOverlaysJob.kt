/*
 * Builds the subtitle overlay effect for an export from precomputed subtitle rendering. The canvas
 * size comes from the bitmap cache for the given bounds. The precomputation runs on the Default
 * dispatcher, and its result is wrapped as a single overlay effect. A factory function packages
 * the job as a coroutine block that a caller can pass to withContext.
 */
package app.ui2

import android.util.Log
import androidx.media3.effect.OverlayEffect
import androidx.media3.effect.TextureOverlay
import dorvaren.app.SubtitleItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.cache.BitmapCacheHolder

/**
 * videoDurationMs is passed through to precomputeOverlay; it is not the number printed in the logs.
 */
internal class PrecomputeOverlaysJob(
    private val subtitles: List<SubtitleItem>,
    private val cache: BitmapCacheHolder,
    private val bounds: Pair<Int, Int>,
    private val videoDurationMs: Long
) {
    suspend fun run(): List<OverlayEffect> {
        if (subtitles.isEmpty()) return emptyList()
        // The export number is the current time in ms modulo 10000, so it ranges over 0 to 9999
        // and can repeat; a time ending in 12345 prints 2345.
        Log.d("SubtitleOverlay", "Creating FRESH precomputed overlays for ${subtitles.size} subtitles - export #${System.currentTimeMillis() % 10000}")

        val subtitleUtils = SubtitleUtils
        val canvasSize = cache.resolveCanvasSize(bounds)
        // withContext moves only this work to Default and resumes on the caller's context with the
        // result.
        val overlay = withContext(Dispatchers.Default) {
            precomputeOverlay(canvasSize, subtitles, videoDurationMs, subtitleUtils)
        }
        Log.d("SubtitleOverlay", "Fresh pre-computation complete for export #${System.currentTimeMillis() % 10000}")
        return listOf(OverlayEffect(listOf(overlay as TextureOverlay)))
    }
}

/** The job as the block SingleSegmentExportJob hands to withContext; [subtitles] holds SubtitleItems. */
internal fun PrecomputeOverlaysJob(
    subtitles: List<*>,
    cache: BitmapCacheHolder,
    bounds: Pair<Int, Int>,
    videoDurationMs: Long
): suspend CoroutineScope.() -> List<OverlayEffect> =
    { PrecomputeOverlaysJob(subtitles.filterIsInstance<SubtitleItem>(), cache, bounds, videoDurationMs).run() }
