package app.ui2

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.Effect
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import app.cache.BitmapCacheHolder
import app.concurrent.TaskRunnable
import app.media.CodecSupport
import dorvaren.app.SubtitleItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import java.io.File
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.resumeWithException
import kotlin.jvm.internal.Ref

/**
 * Complete video export with subtitle overlays and progress tracking
 *
 * This class handles the entire video export process including:
 * - Progress tracking
 * - Cancellation support
 */
class VideoExporter(val context: Context) {

    /**
     * Holds the transformer of the running export so cancellation can reach it. It is cleared when
     * a start fails or a single-item export is cancelled.
     */
    @JvmField var transformer: Transformer? = null
    /** The handler the progress polls are posted on, so the end of an export can remove them. */
    val progressHandler = Handler(Looper.getMainLooper())
    val mediaCache = BitmapCacheHolder(context)
    /**
     * Below API 29 both flags are set. On API 29 only lowestQuality is set.
     */
    val deviceCapabilities = CodecSupport().apply {
        this.mediumQuality = Build.VERSION.SDK_INT < 29
        this.lowestQuality = Build.VERSION.SDK_INT < 30
    }

    /**
     * Runs a single edited item through the transformer and polls its progress until it finishes
     */
    @OptIn(UnstableApi::class)
    private suspend fun startTransformer(
        transformer: Transformer,
        item: EditedMediaItem,
        outputPath: String,
        callbacks: ExportCallbacks
    ): String = suspendCancellableCoroutine { continuation ->
        val listener = ExportProgressListener(outputPath, callbacks, this, continuation)
        // The listener is registered before start so that no completion or error event is missed.
        try {
            transformer.addListener(listener)
            transformer.start(item, outputPath)
        } catch (e: Exception) {
            // A transformer that failed to start is dropped from the field so a later cancellation
            // does not target it.
            this.transformer = null
            continuation.resumeWithException(e)
            // Returning here keeps the progress poller from being posted after the continuation
            // has already resumed.
            return@suspendCancellableCoroutine
        }

        // Progress is read on the main looper, which is the looper every transformer from
        // createTransformer runs on.
        val mainHandler = progressHandler
        val holder = ProgressHolder()
        val progressTask = ProgressPoller(transformer, holder, callbacks, mainHandler, this, continuation)
        mainHandler.post(progressTask)

        // Polling is stopped before cancelling so no progress is read from a cancelled
        // transformer.
        continuation.invokeOnCancellation {
            mainHandler.removeCallbacks(progressTask)
            transformer.cancel()
            this.transformer = null
        }
    }

    /**
     * Checks whether the failure points to an unsupported format or encoder setting
     */
    fun isUnsupportedError(exception: Exception): Boolean {
        // A missing message or cause becomes empty text, which matches none of the phrases.
        val message = exception.message?.lowercase() ?: ""
        val cause = exception.cause?.message?.lowercase() ?: ""

        // Matching uses lowercased substrings. The cause is checked only for the two generic
        // phrases, and a bare "codec" counts only below API 30.
        return message.contains("not supported") ||
                message.contains("unsupported") ||
                message.contains("invalid format") ||
                message.contains("format not supported") ||
                message.contains("resolution not supported") ||
                message.contains("bitrate too high") ||
                message.contains("frame rate not supported") ||
                cause.contains("not supported") ||
                cause.contains("unsupported") ||
                message.contains("hardware encoder not available") ||
                message.contains("hal") || // Hardware abstraction layer issues
                (Build.VERSION.SDK_INT < 30 && message.contains("codec"))
    }

    /**
     * Checks whether the failure comes from the muxer or the codec
     */
    fun isMuxerError(exception: Exception): Boolean {
        val message = exception.message?.lowercase() ?: ""
        val cause = exception.cause?.message?.lowercase() ?: ""

        // This uses the same lowercased substring matching as isUnsupportedError. The cause is
        // checked only for the two muxer phrases.
        return message.contains("no output sample written") ||
                message.contains("muxer error") ||
                message.contains("codec error") ||
                message.contains("encoder error") ||
                message.contains("mediacodec error") ||
                cause.contains("no output sample written") ||
                cause.contains("muxer error")
    }

    /**
     * Exports the video as one clip per subtitle time segment, reusing the overlays
     * of segments that show the same subtitles
     */
    @OptIn(UnstableApi::class)
    private suspend fun exportMinimal(
        item: MediaItem,
        subtitles: List<SubtitleItem>,
        settings: ExportConfig,
        callbacks: ExportCallbacks,
        videoSize: Pair<Int, Int>,
        forceRetry: Boolean,
        videoDurationMs: Long = 0L
    ): String {
        val segments = splitIntoSegments( subtitles, videoDurationMs)
        Log.d("VideoExport", "Ultra-minimal: ${segments.size} segments (vs ${splitIntoSegments( subtitles).size} with full segmentation)")

        // The key is the sorted subtitle ids, so segments showing ids 3 and 1 in either order
        // share the key "1,3" and one overlay list.
        val effectsCache = mutableMapOf<String, List<Effect>>()

        val items = segments.map { seg ->
            val overlay = if (seg.activeSubtitles.isEmpty()) emptyList() else {
                val key = seg.activeSubtitles.map { it.id }.sorted().joinToString(",")
                effectsCache.getOrPut(key) {
                    // Overlays are built on the default dispatcher because this function runs on
                    // the main dispatcher.
                    withContext(Dispatchers.Default) {
                        SubtitleOverlayBuilder(
                            seg.activeSubtitles,
                            mediaCache,
                            videoSize,
                        ).build()
                    }
                }
            }

            // Every segment clips the same source to its own start and end. No audio effects are
            // applied.
            val edited = EditedMediaItem.Builder(
                item.buildUpon().setClippingConfiguration(
                    MediaItem.ClippingConfiguration.Builder()
                        .setStartPositionMs(seg.startTimeMs)
                        .setEndPositionMs(seg.endTimeMs)
                        .build()
                ).build()
            ).setEffects(Effects(emptyList(), overlay)).build()

            edited
        }

        // Setup output
        val composition = Composition.Builder(EditedMediaItemSequence(items)).build()
        val outputFile = File(settings.outputPath).apply { parentFile?.mkdirs() }

        // Create transformer with current settings
        val transformer = createTransformer(forceRetry)
        // The transformer is stored so the cancellation handler below can reach it.
        this.transformer = transformer

        suspendCancellableCoroutine<String> { continuation ->
            val listener = ExportResultListener(outputFile.absolutePath, callbacks, continuation)

            // This cancels whatever transformer the field holds at the time of cancellation.
            continuation.invokeOnCancellation { this.transformer?.cancel() }

            try {
                transformer.addListener(listener)
                transformer.start(composition, outputFile.absolutePath)

                val mainHandler = progressHandler
                val holder = ProgressHolder()
                val lastProgress = Ref.FloatRef()

                Log.d("VideoExport", "Starting FRESH progress tracking loop")
                val progressRunnable = TaskRunnable(transformer, holder, lastProgress, callbacks, mainHandler, kind = 2)

                mainHandler.removeCallbacksAndMessages(null)
                mainHandler.post(progressRunnable)

            } catch (e: Exception) {
                continuation.resumeWithException(e)
            }
        }
        // This returns the configured path, not the absolute path handed to the transformer.
        return settings.outputPath
    }

    /**
     * Split subtitles into time segments for overlay management
     */
    @OptIn(UnstableApi::class)
    fun splitIntoSegments(subtitles: List<SubtitleItem>, videoDurationMs: Long = 0L): List<TimeSegment> {
        // No subtitles means one segment, the whole video.
        if (subtitles.isEmpty()) return listOf(TimeSegment(0L, C.TIME_END_OF_SOURCE, emptyList()))

        // A set is used so that a time shared by several subtitles becomes one boundary.
        val times = mutableSetOf<Long>()

        // Add all start and end times
        subtitles.forEach {
            times.add(it.startTimeMs)
            times.add(it.endTimeMs)
        }

        // Ensure we have bounds
        times.add(0L)
        // Zero makes the first segment start at the video start. Segments end at the video's end
        // (when known) or at the latest subtitle end, whichever is later.
        times.add(maxOf(videoDurationMs, subtitles.maxOfOrNull { it.endTimeMs } ?: 0L))

        val sortedTimes = times.sorted()
        val segments = mutableListOf<TimeSegment>()

        // Create segments between consecutive times
        for (i in 0 until sortedTimes.size - 1) {
            // Subtitle A at 1000–3000 and B at 2000–4000 give boundaries 0, 1000, 2000, 3000 and
            // 4000. The segments are 0–1000 (none), 1000–2000 (A), 2000–3000 (A, B) and 3000–4000
            // (B).
            val start = sortedTimes[i]
            val end = sortedTimes[i + 1]

            if (end > start) {
                // Overlap is half-open, so a subtitle ending exactly at a segment's start is not
                // active in it.
                val active = subtitles.filter {
                    it.startTimeMs < end && it.endTimeMs > start
                }
                segments.add(TimeSegment(start, end, active))
            }
        }

        return segments
    }

    /**
     * Create export settings for the requested quality
     * Four levels: LOW, MEDIUM, HIGH and ULTRA
     */
    fun createSettings(
        path: String,
        quality: Quality
    ): ExportConfig {
        // Cap the quality on older devices
        val finalQuality = when {
            // Below API 29 every request drops to LOW. On API 29, HIGH and ULTRA drop to MEDIUM.
            // minOf compares Quality by its declaration order.
            Build.VERSION.SDK_INT < 29 -> Quality.LOW
            Build.VERSION.SDK_INT < 30 -> minOf(quality, Quality.MEDIUM)
            else -> quality
        }

        // useHardware below is the inverse of this flag at every level.
        val forceSoftware = deviceCapabilities.needsSoftwareFallback

        return when (finalQuality) {
            // Bitrates are in bits per second, so 2000000 is 2 Mbps, here at 24 fps.
            Quality.LOW -> ExportConfig(
                path, 2000000, 24,
                useHardware = !forceSoftware,
                forceSoftware = false,
                audioBitrateKbps = 48
            )
            Quality.MEDIUM -> ExportConfig(
                path, 5000000, 30,
                useHardware = !forceSoftware,
                forceSoftware = false,
                audioBitrateKbps = 48
            )
            // HIGH and ULTRA are only reached on API 30 and above, so forceSoftware is always true
            // here.
            Quality.HIGH -> ExportConfig(
                path, 8000000, 30,
                useHardware = !forceSoftware,
                forceSoftware = Build.VERSION.SDK_INT >= 29,
                audioBitrateKbps = 32
            )
            Quality.ULTRA -> ExportConfig(
                path, 15000000, 60,
                useHardware = !forceSoftware,
                forceSoftware = Build.VERSION.SDK_INT >= 29,
                audioBitrateKbps = 32
            )
        }
    }

    /**
     * Create transformer with encoder selection based on the device limits
     */
    @OptIn(UnstableApi::class)
    fun createTransformer(forceSoftwareAndMinimal: Boolean): Transformer {
        // A retry, or a device needing fallback, caps the requested video bitrate at the device
        // encoder limit.
        val encoderFactory = if (forceSoftwareAndMinimal || deviceCapabilities.needsSoftwareFallback) {
            // Use limits-aware encoder factory for any issues
            DefaultEncoderFactory.Builder(context)
                .setEnableFallback(true)
                .setRequestedVideoEncoderSettings(
                    VideoEncoderSettings.Builder()
                        .setBitrate(deviceCapabilities.getEncoderLimits().maxBitrate)
                        .build()
                )
                .build()
        } else {
            DefaultEncoderFactory.Builder(context)
                .setEnableFallback(true)
                .setEnableCodecDbLite(true)
                .build()
        }

        // The transformer is built on the main looper, so its calls and callbacks, including
        // progress reads, happen on the main thread.
        return Transformer.Builder(context)
            .setEncoderFactory(encoderFactory)
            .setLooper(Looper.getMainLooper())
            .build()
    }

    /**
     * Runs the segmented export on the main dispatcher
     */
    private suspend fun exportSegments(
        item: MediaItem,
        subtitles: List<SubtitleItem>,
        settings: ExportConfig,
        callbacks: ExportCallbacks,
        videoSize: Pair<Int, Int>,
        forceRetry: Boolean,
        videoDurationMs: Long = 0L
    ): Result<String> = withContext(Dispatchers.Main) {
        // runCatching also captures CancellationException, so a cancelled export comes back as a
        // failed Result.
        runCatching {
            exportMinimal(item, subtitles, settings, callbacks, videoSize, forceRetry, videoDurationMs)
        }.also { cleanup() } // the progress poll stops with the export, whatever its end
    }

    /**
     * Runs an export on the main dispatcher, retrying after encoder or muxer failures
     */
    @JvmName("exportVideo") // the name its Java continuation calls
    suspend fun exportVideo(
        uri: Uri,
        subtitles: List<SubtitleItem>,
        settings: ExportConfig,
        videoSize: Pair<Int, Int>,
        videoDuration: Long,
        callbacks: ExportCallbacks,
        retryCount: Int,
        maxRetries: Int
    ): Result<String> = withContext(Dispatchers.Main) {
        val item = MediaItem.fromUri(uri)
        // Only retries pass true, which switches to the limits-aware encoder factory.
        val result = exportSegments(item, subtitles, settings, callbacks, videoSize, retryCount > 0, videoDuration)
        val error = result.exceptionOrNull()
        // Retries continue while retryCount is below maxRetries, so starting at 0 with a maximum
        // of 2 allows three attempts. Throwables that are not Exceptions, and unmatched messages,
        // return at once.
        if (error is Exception && retryCount < maxRetries && (isUnsupportedError(error) || isMuxerError(error))) {
            exportVideo(uri, subtitles, settings, videoSize, videoDuration, callbacks, retryCount + 1, maxRetries)
        } else {
            result
        }
    }

    /**
     * The editor's export: the video cut at the subtitle boundaries with the subtitles drawn in,
     * written to the cache, then saved to the gallery. Returns the gallery URI as text, or null
     * when the export or the save failed; the failure goes to the editor's error dialog.
     */
    suspend fun export(uri: Uri, subtitles: List<SubtitleItem>, quality: Quality, fileName: String): String? {
        val savedUri = Ref.ObjectRef<Uri?>()
        // The editor closes the progress dialog and shows the completion itself once this returns,
        // so the set flag keeps the callbacks' done screen and delayed completion from repeating it.
        val completedByCaller = Ref.BooleanRef().apply { element = true }
        exportTask(context as dorvaren.app.VideoEditorActivity, uri, subtitles, quality, completedByCaller, savedUri)
        return savedUri.element?.toString()
    }

    /** The export to [outputPath] (up to two retries), then the file moved into the gallery. */
    @JvmName("exportToGallery") // the name its Java continuation calls
    suspend fun exportToGallery(
        inputUri: Uri,
        subtitles: List<SubtitleItem>,
        quality: Quality,
        videoInfo: Pair<Int, Int>,
        videoDuration: Long,
        outputPath: String,
        callbacks: ExportCallbacks
    ): Result<Uri> =
        exportVideo(inputUri, subtitles, createSettings(outputPath, quality), videoInfo, videoDuration, callbacks, 0, 2)
            .mapCatching { path -> GallerySaver(app.export.VideoExporter(context, 0), path, File(path).name).save().getOrThrow() }

    /** Drops the finished transformer and the progress polls posted on the main looper. */
    fun cleanup() {
        transformer = null
        progressHandler.removeCallbacksAndMessages(null)
    }

    /** A single item through the transformer, its progress polled until it finishes. */
    suspend fun runTransformer(transformer: Transformer, item: EditedMediaItem, outputPath: String, callbacks: ExportCallbacks?): String =
        startTransformer(transformer, item, outputPath, callbacks!!)

    /**
     * Runs an export of the given video on the main dispatcher
     */
    @JvmName("exportVideoAsync") // the name its Java continuation calls
    suspend fun exportVideoAsync(
        uri: Uri,
        subtitles: List<SubtitleItem>,
        settings: ExportConfig,
        videoSize: Pair<Int, Int>,
        videoDuration: Long,
        callbacks: ExportCallbacks
    ): Result<String> = withContext(Dispatchers.Main) {
        // This makes a single attempt with the default encoder choice and does not retry failures.
        val item = MediaItem.fromUri(uri)
        exportSegments(item, subtitles, settings, callbacks, videoSize, false, videoDuration)
    }

    // The members the segment helpers (ExportSegmentCoroutine, ExportRetryCoroutine) call: the whole
    // video as one item with precomputed overlays (null when there is nothing to burn in or it
    // fails), and the minimal segments.
    @Suppress("UNCHECKED_CAST")
    suspend fun exportSegment(
        item: MediaItem, subtitles: List<*>, settings: ExportConfig, callbacks: ExportCallbacks,
        videoSize: Pair<*, *>?, forceRetry: Boolean
    ): Result<Any?>? =
        SingleSegmentExportJob(item, subtitles, settings, this, callbacks, videoSize as? Pair<Int, Int> ?: Pair(1920, 1080), forceRetry).export()

    @Suppress("UNCHECKED_CAST")
    suspend fun exportSegmentBlocking(
        item: MediaItem, subtitles: List<*>, settings: ExportConfig, callbacks: ExportCallbacks,
        videoSize: Pair<*, *>?, forceRetry: Boolean
    ): Result<Any?> = runCatching {
        exportMinimal(item, subtitles.filterIsInstance<SubtitleItem>(), settings, callbacks, videoSize as? Pair<Int, Int> ?: Pair(1920, 1080), forceRetry)
    }

    /** exportVideo as ExportRetryCoroutine calls it: any list of SubtitleItems, (maxRetries, attempt). */
    @JvmName("exportVideoRetry")
    suspend fun exportVideo(
        uri: Uri, subtitles: List<*>, settings: ExportConfig, videoSize: Pair<Int, Int>, videoDuration: Long,
        callbacks: ExportCallbacks?, maxRetries: Int, attempt: Int
    ): Result<String> =
        exportVideo(uri, subtitles.filterIsInstance<SubtitleItem>(), settings, videoSize, videoDuration, callbacks!!, attempt, maxRetries)

    companion object {
        /** The segmented export with the exporter passed in, as ExportRetryCoroutine calls it. */
        @JvmStatic
        suspend fun exportSegments(
            item: MediaItem, subtitles: List<*>, settings: ExportConfig, exporter: VideoExporter,
            callbacks: ExportCallbacks?, videoSize: Pair<Int, Int>, forceRetry: Boolean
        ): Result<String> =
            exporter.exportSegments(item, subtitles.filterIsInstance<SubtitleItem>(), settings, callbacks!!, videoSize, forceRetry)

        // The statics the Java continuations (TransformContinuation, MediaItemContinuation) re-enter
        // with their frame in the middle of the arguments.
        @JvmStatic
        @JvmName("exportSegments\$default")
        fun exportSegmentsDefault(
            item: MediaItem?, subtitles: List<*>?, settings: ExportConfig?, exporter: VideoExporter,
            callbacks: ExportCallbacks?, videoSize: Pair<Int, Int>?, continuation: Continuation<Any?>, forceRetry: Boolean
        ): Any? = suspend {
            exportSegments(item!!, subtitles!!, settings!!, exporter, callbacks, videoSize!!, forceRetry)
        }.startCoroutineUninterceptedOrReturn(continuation)

        @JvmStatic
        fun exportMinimal(
            item: MediaItem?, subtitles: List<*>?, settings: ExportConfig?, exporter: VideoExporter,
            callbacks: ExportCallbacks?, videoSize: Pair<Int, Int>?, continuation: Continuation<Any?>, forceRetry: Boolean
        ): Any? = suspend {
            exporter.exportMinimal(item!!, subtitles!!.filterIsInstance<SubtitleItem>(), settings!!, callbacks!!, videoSize!!, forceRetry)
        }.startCoroutineUninterceptedOrReturn(continuation)
    }
}

/** Neither quality cap applies (API 30 and later). */
internal val CodecSupport.isHighEnd get() = !mediumQuality && !lowestQuality
