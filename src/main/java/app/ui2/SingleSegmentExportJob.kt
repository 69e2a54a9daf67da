/*
 * Tries to export the whole media item in one Media3 Transformer pass with precomputed text
 * overlays. It reads the video duration, builds overlay effects on the Default dispatcher, wraps
 * them in an EditedMediaItem and hands that, the output path and the UI callbacks to the
 * VideoExporter. A null result tells the caller to fall back to another path. Null comes back when
 * no overlay is built or when any step throws, and success carries the output path.
 */
package app.ui2

import android.media.MediaMetadataRetriever
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SingleSegmentExportJob(
    private val mediaItem: MediaItem,
    private val subtitles: List<*>,
    private val output: ExportConfig,
    private val exporter: VideoExporter,
    private val uiUpdater: ExportCallbacks,
    private val videoSize: Pair<Int, Int>,
    private val forceRetry: Boolean
) {
    suspend fun export(): Result<String>? {
        return try {
            Log.d("VideoExport", "Attempting single-segment export with ${subtitles.size} subtitles")

            // Duration in milliseconds from the file metadata; unreadable metadata or a failed
            // read gives 0, and an item with no local URI assumes 60000.
            val videoDuration = mediaItem.localConfiguration?.uri?.let { uri ->
                val retriever = MediaMetadataRetriever()
                try {
                    retriever.run {
                        setDataSource(exporter.context, uri)
                        val duration = extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
                        release()
                        duration ?: 0L
                    }
                } catch (_: Exception) { retriever.release(); 0L }
            } ?: 60000L

            // PrecomputeOverlaysJob is passed as the block, so overlay building runs on
            // Dispatchers.Default rather than on the caller's thread.
            val textEffects = withContext(
                Dispatchers.Default,
                PrecomputeOverlaysJob(
                    subtitles, exporter.mediaCache, videoSize, videoDuration
                )
            )

            if (textEffects.isEmpty()) {
                Log.d("VideoExport", "No overlays created, falling back to minimal segments")
                return null
            }

            val combinedEffects = Effects(emptyList(), textEffects)

            val item = EditedMediaItem.Builder(mediaItem)
                .setEffects(combinedEffects)
                .build()

            val file = File(output.outputPath).apply {
                parentFile?.mkdirs()
            }

            val transformer = exporter.createTransformer(forceRetry)
            exporter.transformer = transformer
            exporter.runTransformer(
                transformer, item, file.absolutePath, uiUpdater
            )

            Log.d("VideoExport", "Single-segment export successful!")
            Result.success(output.outputPath)

        } catch (e: Exception) {
            io.sentry.android.core.SentryLogcatAdapter.w("VideoExport", "Single-segment export failed: ${e.message}, falling back")
            io.sentry.Sentry.captureException(e)
            null
        }
    }
}
