/*
 * Works on media with Android's extractor and muxer and with coroutines. fetchFile and
 * processQualityVariantsParallel return a Result instead of throwing. extractAudio runs
 * AudioExtractionAction on the IO dispatcher. The companion's createAudioCacheFile supplies the
 * temporary .m4a path that its extractAudio then fills.
 */
package app.export

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import app.ui2.AudioExtractionAction
import app.ui2.AudioExtractionResult
import app.ui2.ExportConfig
import app.ui2.Quality
import app.ui2.VideoDurationJob
import java.io.File
import java.nio.ByteBuffer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * The app's media helper under the name its callers use. For MainActivity it reads a picked video's
 * duration in whole seconds (its videoDurationChecker, through VideoDurationJob); for transcription it
 * is the audio extractor: the video's audio track copied, without re-encoding, into an .m4a file in
 * the cache.
 */
class VideoExporter(val context: Context, private val kind: Int) {
    fun fetchMetadata(uri: Uri): Result<Long> = VideoDurationJob(this, uri).run()

    /** The audio of [videoUri] in a cache file (AudioExtractionAction), with status lines for the UI. */
    suspend fun extractAudio(videoUri: Uri, onStatus: (String) -> Unit): AudioExtractionResult =
        withContext(Dispatchers.IO) {
            // Runs the action's body once on the IO thread and treats its return value as the
            // extraction result.
            AudioExtractionAction(videoUri, this@VideoExporter, onStatus, null).invokeSuspend(Unit) as AudioExtractionResult
        }

    /** Copies [source] (a content or file URI) into the cache as [fileName]: the copy, or why it failed. */
    @JvmName("fetchFile") // the name its Java continuation calls
    suspend fun fetchFile(source: String, fileName: String): Result<File> = withContext(Dispatchers.IO) {
        // Any failure, from a bad URI to an I/O error, is caught into Result.failure instead of
        // being thrown.
        runCatching {
            // An existing cache file with the same name is truncated and overwritten.
            val target = File(context.cacheDir, fileName)
            // A null stream from openInputStream becomes a NullPointerException through !!, which
            // runCatching turns into a failure.
            context.contentResolver.openInputStream(Uri.parse(source))!!.use { input ->
                target.outputStream().use { input.copyTo(it) }
            }
            target
        }
    }

    /** The export settings of every quality for [outputPath], worked out side by side. */
    @JvmName("processQualityVariantsParallel") // the name its Java continuation calls
    suspend fun processQualityVariantsParallel(outputPath: String): Result<List<ExportConfig>> = runCatching {
        val exporter = app.ui2.VideoExporter(context)
        // One async runs per Quality entry inside coroutineScope. awaitAll returns the settings in
        // the entries' order. The first exception cancels the others and becomes the Result's
        // failure.
        coroutineScope { Quality.entries.map { async { exporter.createSettings(outputPath, it) } }.awaitAll() }
    }

    companion object {
        /**
         * createTempFile creates an empty file with a unique name, so two extractions never share
         * a path.
         */
        @JvmStatic
        fun createAudioCacheFile(exporter: VideoExporter): String =
            File.createTempFile("audio_", ".m4a", exporter.context.cacheDir).path

        /** Copies the first audio track of [videoUri] into an MPEG-4 file at [path]; throws when it can't. */
        @JvmStatic
        fun extractAudio(exporter: VideoExporter, videoUri: Uri, path: String, onStatus: (String) -> Unit): AudioExtractionResult {
            val extractor = MediaExtractor()
            // The muxer starts as null so the finally block releases it only if it was created.
            var muxer: MediaMuxer? = null
            try {
                extractor.setDataSource(exporter.context, videoUri, null)
                // Takes the first track whose MIME type starts with audio/. With no such track it
                // returns a failure result before any muxer exists; the finally block still
                // releases the extractor.
                val track = (0 until extractor.trackCount).firstOrNull {
                    extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
                } ?: return AudioExtractionResult(false, errorMessage = "The video has no audio track")
                onStatus("Extracting Audio...")
                val format = extractor.getTrackFormat(track)
                // After selectTrack, readSampleData returns samples from this track only.
                extractor.selectTrack(track)
                muxer = MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                // The source format is handed to the muxer unchanged, so the audio keeps its
                // original encoding.
                val outTrack = muxer.addTrack(format)
                // start must come after addTrack: a started muxer takes no new tracks, and an
                // unstarted one takes no samples.
                muxer.start()
                // The buffer size is the track's stated maximum sample size, or 1 shl 20 =
                // 1,048,576 bytes when the format gives none.
                val maxSize = if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) else 1 shl 20
                val buffer = ByteBuffer.allocate(maxSize)
                val info = MediaCodec.BufferInfo()
                while (true) {
                    // Reads at offset 0 each time, reusing the one buffer for every sample.
                    val size = extractor.readSampleData(buffer, 0)
                    // readSampleData returns a negative size once no samples remain, which ends
                    // the copy.
                    if (size < 0) break
                    // MediaExtractor's sync flag has the value of MediaCodec's key-frame flag
                    info.set(0, size, extractor.sampleTime, extractor.sampleFlags and MediaCodec.BUFFER_FLAG_KEY_FRAME)
                    muxer.writeSampleData(outTrack, buffer, info)
                    extractor.advance()
                }
                // stop finishes the MPEG-4 file so it can be played.
                muxer.stop()
                // The duration is in microseconds, or 0 when the format lacks it. Divided by 1000
                // it becomes milliseconds: 185,000,000 µs gives 185,000 ms.
                val durationUs = if (format.containsKey(MediaFormat.KEY_DURATION)) format.getLong(MediaFormat.KEY_DURATION) else 0L
                return AudioExtractionResult(
                    true, path, null, durationUs / 1000,
                    format.getInteger(MediaFormat.KEY_SAMPLE_RATE), format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                )
            } finally {
                // Both objects are released on every path, including the no-audio return and
                // thrown exceptions.
                extractor.release()
                muxer?.release()
            }
        }
    }
}
