/*
 * Runs one attempt of a video export and decides whether to try again. Each attempt cancels any
 * previous transformer, evicts the bitmap cache and resets progress. It then either runs a
 * transformer directly (no subtitles) or hands off to segment export. On success the listener gets
 * the output path. A muxer or unsupported error below the retry limit waits and re-enters
 * exporter.exportVideo with attempt + 1; any other failure is shown and returned as a failure, and
 * the finally block nulls exporter.transformer on every exit.
 */
package app.ui2

import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.transformer.EditedMediaItem
import io.sentry.android.core.SentryLogcatAdapter
import io.sentry.Sentry
import kotlinx.coroutines.delay

suspend fun runExportRetry(
    attempt: Int,
    exporter: VideoExporter,
    maxRetries: Int,
    inputUri: Uri,
    request: ExportConfig,
    videoSize: Pair<Int, Int>,
    listener: ExportCallbacks?,
    subtitles: List<Any?>,
    videoDuration: Long,
): Result<Any?> {
    // Every retry (attempt > 0) is forced onto software encoding, as is any attempt on a device
    // whose capabilities require it. For example, attempt 0 on a capable device uses hardware and
    // attempt 1 uses software.
    val softwareFallback = attempt > 0 || exporter.deviceCapabilities.needsSoftwareFallback
    try {
        // attempt is zero-based, so with maxRetries 2 the log reads 1/3, 2/3 and 3/3.
        Log.d(
            "VideoExport",
            "=== Starting FRESH video export (Attempt ${attempt + 1}/${maxRetries + 1}) ===",
        )
        Log.d("VideoExport", "Input URI: $inputUri  Output: ${request.outputPath}")
        // The scaled settings, not the raw request, supply the bitrate, hardware flag and output
        // path used from here on.
        val settings = exporter.deviceCapabilities.scaleConfig(
            request,
            videoSize,
        )
        Log.d(
            "VideoExport",
            "Original bitrate: ${request.videoBitrate}, Optimized: ${settings.videoBitrate}",
        )
        Log.d(
            "VideoExport",
            "Hardware acceleration: ${settings.useHardwareAcceleration}",
        )

        // Cancel any existing transformer and clear everything
        exporter.transformer?.let { existingTransformer ->
            try {
                existingTransformer.cancel()
            } catch (_: Exception) {
                // Ignore
            }
        }
        // Nulling the field keeps later steps from reaching the cancelled transformer.
        exporter.transformer = null
        Thread.sleep(100)
        exporter.transformer = null

        // Clear bitmap cache for fresh start
        exporter.mediaCache.cache.evictAll()
        Log.d("SubtitleOverlay", "Bitmap cache cleared for fresh export")

        // Reset progress bar to 0 for fresh start
        listener?.run {
            // The progress reset is posted to the UI thread, since this suspend function may run
            // on another thread.
            activity.runOnUiThread {
                activity.setProgress(0f)
            }
        }

        // Small delay before starting
        delay(100)
        Log.d("VideoExport", "All caches cleared, progress reset, starting fresh export")

        val mediaItem = MediaItem.fromUri(inputUri)
        // Without subtitles the whole item is exported in one transformer run; with subtitles the
        // work goes to segment export.
        return if (subtitles.isEmpty()) {
            val createdTransformer = exporter.createTransformer(softwareFallback)
            exporter.transformer = createdTransformer

            val editedMediaItem = EditedMediaItem.Builder(mediaItem).build()
            try {
                exporter.runTransformer(
                    createdTransformer,
                    editedMediaItem,
                    settings.outputPath,
                    listener,
                )
                Result.success(settings.outputPath)
            } catch (exception: Exception) {
                Sentry.captureException(exception)
                // Rethrown, so the catch below can retry or fall back to software encoding.
                throw exception
            }
        } else {
            VideoExporter.exportSegments(
                mediaItem,
                subtitles,
                settings,
                exporter,
                listener,
                videoSize,
                softwareFallback,
            )
        }.also { result ->
            // Notify output ready on success
            if (result.isSuccess) {
                listener?.notifyOutputReady(settings.outputPath)
            }
            // A failed Result can only come from segment export, because the direct branch throws
            // instead. Such a failure is shown to the user but not retried, since only thrown
            // exceptions reach the catch below.
            result.exceptionOrNull()?.let { exception ->
                listener?.run {
                    activity.runOnUiThread {
                        activity.showExportError(exception)
                    }
                }
            }
        }
    } catch (error: Exception) {
        SentryLogcatAdapter.e("VideoExport", "Export attempt ${attempt + 1} failed", error)
        // Only muxer or unsupported errors count as retryable; any other exception fails at once.
        val muxerIssue =
            exporter.isMuxerError(error) || exporter.isUnsupportedError(error)
        SentryLogcatAdapter.w(
            "VideoExport",
            "Device: ${Build.MANUFACTURER} ${Build.MODEL}, SDK: ${Build.VERSION.SDK_INT}",
        )
        SentryLogcatAdapter.w(
            "VideoExport",
            "Error type: ${error.javaClass.simpleName}, Message: ${error.message}",
        )
        SentryLogcatAdapter.w(
            "VideoExport",
            "Software fallback used: $softwareFallback, Retryable: $muxerIssue",
        )
        // With maxRetries 2, attempts 0 and 1 may retry, showing "retry 1/2" and "retry 2/2",
        // while attempt 2 falls through to failure.
        if (muxerIssue && attempt < maxRetries) {
            listener?.showStatus(
                "Recovering from ${if (softwareFallback) "software" else "hardware"} error… retry ${attempt + 1}/$maxRetries",
                0f,
            )
            val delayMs = if (exporter.deviceCapabilities.lowestQuality) 2000L else 1500L
            delay(delayMs)
            // The nested attempt's Result becomes this call's result.
            return exporter.exportVideo(
                inputUri,
                subtitles,
                request,
                videoSize,
                videoDuration,
                listener,
                maxRetries,
                attempt + 1,
            )
        }
        listener?.run {
            activity.runOnUiThread {
                activity.showExportError(
                    error,
                )
            }
        }
        // The error is returned as a Result rather than rethrown, so callers see failure only
        // through the value.
        return Result.failure(error)
    } finally {
        // Ensure transformer is cleared
        exporter.transformer = null
    }
}
