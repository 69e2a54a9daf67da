package app.ui2

import androidx.media3.common.MediaItem
import io.sentry.Sentry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.ui2.VideoExporter as SegmentExporter
import app.ui2.ExportConfig as Muxer
import app.ui2.ExportCallbacks as Function2Alias

/**
 * Exports a single segment on the main dispatcher, falling back to exportSegmentBlocking
 * when that yields no result. Failures are reported to Sentry and returned as a failed result.
 */
internal suspend fun SegmentExporter.exportSegmentCoroutine(
    mediaItem: MediaItem,
    segments: List<*>,
    exporter: Muxer,
    onProgress: Function2Alias,
    previousBounds: Pair<*, *>?,
    isFirstSegment: Boolean,
): Result<Any?> =
    try {
        // Only a null result from exportSegment triggers the blocking fallback, which runs in the
        // caller's context, not Main.
        withContext(Dispatchers.Main) {
            exportSegment(mediaItem, segments, exporter, onProgress, previousBounds, isFirstSegment)
        }
            ?: exportSegmentBlocking(mediaItem, segments, exporter, onProgress, previousBounds, isFirstSegment)
    } catch (e: Exception) {
        // Exceptions from either path, including the fallback, are reported and then returned as a
        // failed Result.
        Sentry.captureException(e)
        Result.failure(e)
    }
