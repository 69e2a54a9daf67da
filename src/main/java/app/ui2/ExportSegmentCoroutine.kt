package app.ui2

import androidx.media3.common.MediaItem
import io.sentry.Sentry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Exports a single segment on the main dispatcher, falling back to exportSegmentBlocking
 * when that yields no result. Failures are reported to Sentry and returned as a failed result.
 */
internal suspend fun VideoExporter.exportSegmentCoroutine(
    mediaItem: MediaItem,
    subtitles: List<*>,
    settings: ExportConfig,
    callbacks: ExportCallbacks,
    videoSize: Pair<*, *>?,
    forceRetry: Boolean,
): Result<Any?> =
    try {
        // Only a null result from exportSegment triggers the blocking fallback, which runs in the
        // caller's context, not Main.
        withContext(Dispatchers.Main) {
            exportSegment(mediaItem, subtitles, settings, callbacks, videoSize, forceRetry)
        }
            ?: exportSegmentBlocking(mediaItem, subtitles, settings, callbacks, videoSize, forceRetry)
    } catch (e: Exception) {
        // Exceptions from either path, including the fallback, are reported and then returned as a
        // failed Result.
        Sentry.captureException(e)
        Result.failure(e)
    }
