// Stand-in for media3-transformer's Transformer: androidx.media3:media3-transformer is not served
// here, and a renderer is not rebuilt. It decodes, draws and encodes nothing. start() walks the
// composition on the transformer's looper, one item per step: it asks each BitmapOverlay of the
// item's OverlayEffects for its bitmap at every frame time (30 frames a second, on the composition's
// timeline), reports progress by the share of the timeline walked, then writes the output file as a
// plain copy of the first item's source (no clipping, no burnt-in subtitles) and calls
// Listener.onCompleted; any failure on the way goes to Listener.onError.
package androidx.media3.transformer

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.effect.BitmapOverlay
import androidx.media3.effect.OverlayEffect
import java.io.File

class Transformer private constructor(private val context: Context, looper: Looper) {

    interface Listener {
        fun onCompleted(composition: Composition, exportResult: ExportResult) {}
        fun onError(composition: Composition, exportResult: ExportResult, exportException: ExportException) {}
    }

    class Builder(context: Context) {
        private val context = context.applicationContext ?: context
        private var looper: Looper? = null
        /**
         * The factory is dropped here, so a requested bitrate or fallback setting never takes
         * effect. The media3 Transformer encodes with the factory it is given.
         */
        fun setEncoderFactory(encoderFactory: DefaultEncoderFactory) = this
        fun setLooper(looper: Looper) = apply { this.looper = looper }
        fun build() = Transformer(context, looper ?: Looper.myLooper() ?: Looper.getMainLooper())
    }

    private val handler = Handler(looper)
    private val listeners = mutableListOf<Listener>()
    private var running: Composition? = null
    private var progress = 0

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun start(editedMediaItem: EditedMediaItem, path: String) =
        start(Composition.Builder(EditedMediaItemSequence(listOf(editedMediaItem))).build(), path)

    fun start(composition: Composition, path: String) {
        // Only the busy check is kept here. media3's start also throws IllegalStateException when
        // it is called off the transformer's application looper thread, and this version accepts a
        // call from any thread.
        check(running == null) { "There is already an export in progress." }
        running = composition
        progress = 0
        val items = composition.sequences.flatMap { it.editedMediaItems }
        handler.post { step(composition, items, 0, 0L, items.sumOf { spanMs(it).let { (s, e) -> e - s } }, path) }
    }

    /** PROGRESS_STATE_AVAILABLE with the percentage while an export runs, else NOT_STARTED. */
    fun getProgress(progressHolder: ProgressHolder): Int {
        if (running == null) return PROGRESS_STATE_NOT_STARTED
        progressHolder.progress = progress
        return PROGRESS_STATE_AVAILABLE
    }

    /** Stops the running export; no listener is called. */
    fun cancel() {
        handler.removeCallbacksAndMessages(null)
        running = null
    }

    private fun step(composition: Composition, items: List<EditedMediaItem>, index: Int, doneMs: Long, totalMs: Long, path: String) {
        if (running !== composition) return
        try {
            if (index == items.size) {
                val output = File(path)
                output.parentFile?.mkdirs()
                open(items.first().mediaItem).use { input -> output.outputStream().use { input.copyTo(it) } }
                running = null
                val result = ExportResult(durationMs = totalMs, fileSizeBytes = output.length())
                listeners.toList().forEach { it.onCompleted(composition, result) }
                return
            }
            val item = items[index]
            val (startMs, endMs) = spanMs(item)
            val overlays = item.effects.videoEffects.filterIsInstance<OverlayEffect>()
                .flatMap { it.overlays }.filterIsInstance<BitmapOverlay>()
            var frameUs = 0L
            while (frameUs < (endMs - startMs) * 1000) {
                overlays.forEach { it.getBitmap(doneMs * 1000 + frameUs) }
                frameUs += 1_000_000L / FRAME_RATE
            }
            val walkedMs = doneMs + (endMs - startMs)
            progress = if (totalMs > 0) (walkedMs * 100 / totalMs).toInt().coerceIn(0, 99) else 99
            handler.post { step(composition, items, index + 1, walkedMs, totalMs, path) }
        } catch (e: Exception) {
            running = null
            val exception = e as? ExportException ?: ExportException(e.message ?: e.toString(), e)
            listeners.toList().forEach { it.onError(composition, ExportResult(exportException = exception), exception) }
        }
    }

    /** The item's clip in source milliseconds; an open end is the source's duration. */
    private fun spanMs(item: EditedMediaItem): Pair<Long, Long> {
        val clip = item.mediaItem.clippingConfiguration
        val end = if (clip.endPositionMs != C.TIME_END_OF_SOURCE) clip.endPositionMs else sourceDurationMs(item.mediaItem)
        return clip.startPositionMs to maxOf(end, clip.startPositionMs)
    }

    private fun sourceDurationMs(mediaItem: MediaItem): Long {
        val uri = mediaItem.localConfiguration?.uri ?: throw ExportException("No source URI")
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(context, uri)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
                ?: throw ExportException("Unknown duration of $uri")
        } finally {
            retriever.release()
        }
    }

    private fun open(mediaItem: MediaItem) = mediaItem.localConfiguration?.uri.let { uri: Uri? ->
        when {
            uri == null -> throw ExportException("No source URI")
            uri.scheme == null || uri.scheme == "file" -> File(uri.path!!).inputStream()
            else -> context.contentResolver.openInputStream(uri) ?: throw ExportException("Cannot open $uri")
        }
    }

    companion object {
        const val PROGRESS_STATE_NOT_STARTED = 0
        const val PROGRESS_STATE_WAITING_FOR_AVAILABILITY = 1
        const val PROGRESS_STATE_AVAILABLE = 2
        const val PROGRESS_STATE_UNAVAILABLE = 3
        private const val FRAME_RATE = 30
    }
}
