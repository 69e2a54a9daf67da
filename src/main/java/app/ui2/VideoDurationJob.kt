/*
 * Reads a media file's duration in whole seconds with MediaExtractor and wraps the outcome in a
 * Result instead of throwing. The first video track that has a duration decides the value. Until
 * one is reached, the longest audio or video duration seen so far is kept. Any exception becomes a
 * failure, and the finally block releases the extractor on every exit path.
 */
package app.ui2

import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import app.export.VideoExporter

class VideoDurationJob(val exporter: VideoExporter, val uri: Uri) {
    fun run(): Result<Long> {
        var extractor: MediaExtractor? = null
        try {
            extractor = MediaExtractor()
            extractor.setDataSource(exporter.context, uri, null)
            var maxDurationUs = 0L

            for (i in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(i)
                val mime = format.getString(MediaFormat.KEY_MIME)

                // Check both video and audio tracks
                if (mime?.startsWith("video/") == true || mime?.startsWith("audio/") == true) {
                    if (format.containsKey(MediaFormat.KEY_DURATION)) {
                        val durationUs = format.getLong(MediaFormat.KEY_DURATION)
                        if (durationUs > maxDurationUs) {
                            maxDurationUs = durationUs
                        }

                        // If we found a video track, use its duration (primary metric)
                        if (mime?.startsWith("video/") == true) {
                            // A video track overrides the running maximum and ends the scan, so
                            // audio of 12.5 s followed by video of 12.0 s gives 12.0 s, and later
                            // tracks are never read.
                            maxDurationUs = durationUs
                            break
                        }
                    } else {
                        android.util.Log.w("VideoDurationChecker", "Track missing duration information: $mime")
                    }
                }
            }

            if (maxDurationUs <= 0) {
                android.util.Log.w("VideoDurationChecker", "No valid duration found in video tracks")
                return Result.failure(IllegalStateException("Could not determine video duration - file may be corrupted or unsupported format"))
            }

            // Integer division truncates, so 12,999,999 µs gives 12. Anything under one second
            // gives 0 but still returns success.
            val durationSeconds = maxDurationUs / 1_000_000
            android.util.Log.d("VideoDurationChecker", "Video duration: $durationSeconds seconds")
            return Result.success(durationSeconds)

        } catch (e: Exception) {
            android.util.Log.e("VideoDurationChecker", "Error getting video duration", e)
            return Result.failure(e)
        } finally {
            extractor?.release()
        }
    }
}
