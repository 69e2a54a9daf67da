/*
 * Drives a video's transcription from the editor in two IO phases. First VideoExporter pulls out
 * the audio, then TranscriptionService transcribes it while sending status text, partial
 * subtitles, segment progress and a job id back through callbacks. Every touch of a view is posted
 * with runOnUiThread, because the work and its callbacks run off the main thread. Partial
 * subtitles are accumulated and shown as they arrive, and the total goes to
 * onTranscriptionFinished at the end. Failures hide the anchor view and show a toast instead.
 */
package app.ui2

import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast
import app.export.VideoExporter
import dorvaren.app.TextOverlayView
import dorvaren.app.TimelineView
import dorvaren.app.VideoEditorActivity
import dorvaren.app.SubtitleItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Extracts the audio of [videoUri], transcribes it in [language] and hands the
 * result to the UI. The activity's job reference is cleared when this ends.
 */
suspend fun transcribeVideo(
    activity: VideoEditorActivity,
    videoUri: Uri,
    language: String?,
    statusView: TextView,
    anchorView: View,
    timelineView: TimelineView,
    overlayView: TextOverlayView,
) {
    // The finally block clears the activity's job reference on success, on the early return after
    // a failed extraction, and after any caught exception.
    try {
        val exporter = VideoExporter(activity, 5)
        val onExtractionStatus: (String) -> Unit = { status ->
            activity.runOnUiThread { statusView.text = status }
        }
        // Extraction runs on the IO dispatcher, so its status callback posts text updates to the
        // UI thread.
        val extract = withContext(Dispatchers.IO) {
            exporter.extractAudio(videoUri, onExtractionStatus)
        }
        // A failed extraction ends the run here without attempting a transcription, and the toast
        // shows the exporter's own message.
        if (!extract.success) {
            activity.runOnUiThread {
                anchorView.visibility = View.GONE
                Toast.makeText(activity, extract.errorMessage, Toast.LENGTH_SHORT).show()
            }
            return
        }

        delay(300L)

        // The status view is made visible only after a successful extraction, although its text
        // was already being updated.
        activity.runOnUiThread { statusView.visibility = View.VISIBLE }

        val configRepository = activity.configRepository
        val service = TranscriptionService(
            activity,
            configRepository,
            activity.subscriptionManager,
            activity.apiHeaderProvider,
        )
        // Latest subtitles reported while the transcription is still running.
        var latestSubtitles: List<SubtitleItem>? = null
        // Reset before starting so a cancel flag left by an earlier run does not apply to this
        // one.
        activity.transcriptionCancelled = false
        val segments = mutableListOf<SubtitleItem>()
        // If extraction reports success without an audio path, this throws and the catch below
        // shows the error.
        val audioFilePath = extract.audioFilePath!!
        val durationMs = extract.durationMs
        val width = activity.calculateFitScaledWidth()
        Log.d(
            "TranscriptionArgs",
            "Rendered video width for subtitle optimization (excluding letterboxing): $width",
        )
        // The project name comes from the activity's own videoUri, not from the videoUri argument,
        // and it is null when that field is unset.
        val exoVideoPath = activity.videoUri?.let { activity.getProjectNameFromUri(it) }

        val onTranscriptionStatus: (String) -> Unit = { status ->
            activity.runOnUiThread { statusView.text = status }
        }
        // Each update brings the segments that arrived since the last one; together they are the
        // final result.
        val onSubtitlesUpdated: (List<SubtitleItem>) -> Unit = { subtitles ->
            latestSubtitles = latestSubtitles.orEmpty() + subtitles
            val arrived = latestSubtitles.orEmpty()
            activity.runOnUiThread {
                // arrived is taken before posting, so this UI update shows the list as it stood at
                // this callback even if another update arrives before it runs. Example: updates of
                // 3 and then 2 segments show 3, then 5.
                overlayView.setSubtitleItems(arrived)
                timelineView.setSubtitleItems(arrived)
                // The anchor view goes away as soon as the first partial subtitles appear.
                anchorView.visibility = View.GONE
                timelineView.invalidate()
                overlayView.invalidate()
            }
        }
        val showShortMessage: (String) -> Unit = { message ->
            activity.runOnUiThread {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
            }
        }
        val showLongMessage: (String) -> Unit = { message ->
            activity.runOnUiThread {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
            }
        }
        val showMessage: (String) -> Unit = { message ->
            activity.runOnUiThread {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
            }
        }

        // The paywall and progress callbacks post to the UI thread, while the job-id callback sets
        // the activity field directly from the calling thread.
        val result = withContext(Dispatchers.IO) {
            service.transcribeAsync(
                audioFilePath,
                onTranscriptionStatus,
                language,
                durationMs,
                exoVideoPath,
                { activity.runOnUiThread { activity.revenueCatManager.presentPaywall(activity) } },
                width,
                onSubtitlesUpdated,
                { statuses -> activity.runOnUiThread { activity.updateSegmentProgress(statuses) } },
                { jobId -> activity.transcriptionJobId = jobId },
            )
        }

        // The 300 ms pauses run on the calling context, between the IO phases and the UI updates.
        delay(300L)

        activity.runOnUiThread {
            anchorView.visibility = View.GONE
            statusView.text = result.errorMessage
            // If no update ever arrived, the activity is handed an empty segment list.
            latestSubtitles?.let { segments.addAll(it) }
            overlayView.selectSubtitle(language)
            // The result goes to the activity together with the accumulated segments, after the
            // views have been set.
            activity.onTranscriptionFinished(result, segments)
        }
    } catch (e: Exception) {
        // CancellationException is an Exception, so cancelling the coroutine also ends here and
        // shows a toast.
        activity.runOnUiThread {
            anchorView.visibility = View.GONE
            Toast.makeText(
                activity,
                "Error: ${e.message}",
                Toast.LENGTH_SHORT,
            ).show()
        }
    } finally {
        // This runs on the coroutine's own context, not the UI thread. It can run before any
        // posted UI update has run.
        activity.transcriptionJob = null
    }
}
