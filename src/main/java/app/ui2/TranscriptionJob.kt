/*
 * Runs one transcription from start to finish as a single suspend call. It checks that the audio
 * file exists, submits a job on Dispatchers.IO, and then waits for results by SSE streaming or
 * long polling, chosen by a config value. It then splits the segments for the video width and
 * records one used credit. Every outcome, including cancellation and thrown exceptions, comes back
 * as a TranscriptionResult rather than propagating. The optional callbacks report progress text,
 * the job ID, partial subtitles and segment status. onProgress is also passed into the IO steps,
 * so it may be called off the caller's thread.
 */
package app.ui2

import java.util.concurrent.CancellationException
import dorvaren.app.SubtitleItem
import dorvaren.app.config.ConfigRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TranscriptionJob(
    private val audioPath: String,
    private val onProgress: ((String) -> Unit)?,
    private val transcriptionService: TranscriptionService,
    private val language: String?,
    private val durationMs: Long,
    private val fileName: String,
    private val onPaywall: (() -> Unit)?,
    private val videoWidth: Int?,
    private val onSubtitles: ((List<SubtitleItem>) -> Unit)?,
    private val onChunks: ((List<TimeSegmentStatus>) -> Unit)?,
    private val onJobId: ((String) -> Unit)?
) {

suspend fun run(): TranscriptionResult {
        try {
            android.util.Log.d("TranscriptionService", "Starting transcription for audio file: $audioPath")

            // Show initializing message before starting
            onProgress?.invoke("Initializing transcription service...")

            // Check if audio file exists
            val audioFile = java.io.File(audioPath)
            // A missing file is logged and reported to Sentry, and the method returns before the
            // service is contacted.
            if (!audioFile.exists()) {
                val errorMessage = "Audio file does not exist: $audioPath"
                io.sentry.android.core.SentryLogcatAdapter.e("TranscriptionService", errorMessage)
                io.sentry.Sentry.captureException(Exception(errorMessage))
                return TranscriptionResult(
                    success = false,
                    errorMessage = errorMessage
                )
            }

            // Show analyzing message
            onProgress?.invoke("Analyzing Audio...")

            // Phase 1: Submit job and get job URL
            val submissionResult = withContext(Dispatchers.IO) {
                transcriptionService.submitPollingJobAndGetUrl(
                    audioFile = audioFile,
                    durationMs = durationMs,
                    fileName = fileName,
                    language = language,
                    onProgress = onProgress
                )
            }

            // A failed submission hands its errorMessage through unchanged, and no later phase
            // runs.
            if (!submissionResult.success) {
                return TranscriptionResult(
                    success = false,
                    errorMessage = submissionResult.errorMessage
                )
            }

            // Check for paywall signal
            if (submissionResult.clientNextAction == "paywall") {
                android.util.Log.d("TranscriptionService", "Server requested paywall - triggering paywall callback")
                // An exception from the paywall callback is logged and swallowed, so the
                // paywallRequired result is still returned.
                try {
                    onPaywall?.invoke()
                } catch (e: Exception) {
                    io.sentry.android.core.SentryLogcatAdapter.e("TranscriptionService", "Error invoking paywall callback", e)
                }
                // paywallRequired marks this failure apart from ordinary errors. The job ID is
                // never delivered on this path.
                return TranscriptionResult(
                    success = false,
                    errorMessage = "Subscription upgrade required",
                    paywallRequired = true
                )
            }

            // Deliver the job ID right away, without a leading "__"
            submissionResult.jobId?.let { pid ->
                onJobId?.let { cb ->
                    val normalizedId = if (pid.startsWith("__")) pid.removePrefix("__") else pid
                    // A throwing callback does not stop the job. For example, "__a1" is delivered
                    // as "a1" and "a1" is delivered unchanged.
                    try { cb(normalizedId) } catch (e: Exception) { /* ignore */ }
                }
            }

            // A successful submission is expected to carry all three values. If one is null, the
            // NullPointerException is caught below and becomes a "Transcription error" result.
            val jobId = submissionResult.jobId!!
            val jobUrl = submissionResult.jobUrl!!
            // successfulBaseUrl is used only by the SSE branch, and jobUrl only by long polling.
            val successfulBaseUrl = submissionResult.successfulBaseUrl!!

            android.util.Log.d("TranscriptionService", "Job submitted successfully. Job ID: $jobId, Job URL: $jobUrl, Successful Base URL: $successfulBaseUrl")

            // Show creating subtitles message after job is submitted
            onProgress?.invoke("Creating Subtitles...")

            // Choose SSE or long polling from the X-Request-Response setting
            val configRepo = transcriptionService.requiredConfig as ConfigRepository
            val requestResponse = configRepo.headerText
            android.util.Log.d("TranscriptionService", "X-Request-Response: $requestResponse")
            // Only an exact "sse" selects streaming; any other value falls back to long polling.
            val useSSE = requestResponse == "sse"

            // Phase 2: Poll for completion using SSE or long polling
            val pollingResult = if (useSSE) {
                android.util.Log.d("TranscriptionService", "Using SSE streaming for real-time results")
                withContext(Dispatchers.IO) {
                    // The stream job receives the IO-dispatched scope from withContext as its
                    // coroutine scope.
                    TranscriptionStreamJob(
                        durationMs = durationMs,
                        onPartial = onSubtitles,
                        videoWidth = videoWidth,
                        jobId = jobId,
                        baseUrl = successfulBaseUrl,
                        service = transcriptionService,
                        onSegments = onChunks,
                        onStatus = onProgress
                    ).run(this)
                }
            } else {
                android.util.Log.d("TranscriptionService", "Using long polling for results")
                withContext(Dispatchers.IO) {
                    LongPollingJob(
                        totalDuration = durationMs,
                        onStream = onSubtitles,
                        videoWidth = videoWidth,
                        jobId = jobId,
                        jobUrl = jobUrl,
                        transcriber = transcriptionService,
                        onSegments = onChunks,
                        onProgress = onProgress
                    ).run()
                }
            }

            // A polling failure returns its message, and no credit is counted.
            if (!pollingResult.success) {
                return TranscriptionResult(
                    success = false,
                    errorMessage = pollingResult.errorMessage
                )
            }

            // Segments are assumed present on success; a null also ends in the generic catch.
            val segments = pollingResult.segments!!
            android.util.Log.d("TranscriptionService", "Job completed successfully with ${segments.size} segments")

            // Apply subtitle splitting
            val splitSubtitles = transcriptionService.splitSubtitles(
                input = segments,
                videoWidth = videoWidth
            )

            // Derive line limits from video width
            val textMetrics = videoWidth?.takeIf { it > 0 }?.let { width ->
                SubtitleUtils.computeTextMetrics(width)
            }
            
            // textMetrics is computed only for a positive width and is used here only for logging.
            // The split above receives videoWidth itself.
            if (textMetrics != null && videoWidth != null) {
                android.util.Log.d("TranscriptionService", "Derived limits from video width $videoWidth: " +
                  "maxChars=${textMetrics.maxCharsPerLine}, maxWords=${textMetrics.maxWordsPerLine}")
                android.util.Log.d("TranscriptionService", "Split result: input=${segments.size}, output=${splitSubtitles.size}")
            }

            android.util.Log.d("TranscriptionService", "Transcription successful: ${segments.size} input segments, ${splitSubtitles.size} after split")

            // Subtract credits after successful transcription
            try {
                // The credit is counted only after a successful poll. Any failure while updating
                // it is swallowed so the finished transcription still returns success.
                val subscriptionManager = transcriptionService.requiredSubscriptionManager
                val creditsStore = subscriptionManager.creditsStore
                creditsStore.creditsUsed = creditsStore.creditsUsed + 1
                // Refresh credits status
                subscriptionManager.refreshCreditsStatus()
            } catch (e: Exception) {
                // Ignore failures
            }

            // Callers get the split subtitles, not the raw segments from polling.
            return TranscriptionResult(
                success = true,
                subtitles = splitSubtitles
            )

        } catch (e: CancellationException) {
            // This catch must come before the generic one, because CancellationException is an
            // Exception subclass. Cancellation is returned as a normal failure result, not
            // rethrown to the calling coroutine.
            io.sentry.android.core.SentryLogcatAdapter.w("TranscriptionService", "Transcription cancelled by user")
            return TranscriptionResult(
                success = false,
                errorMessage = "Transcription cancelled"
            )
        } catch (e: Exception) {
            // Any other exception, including ones thrown inside the IO phases, is logged and
            // reported to Sentry, and its message is folded into the result.
            io.sentry.android.core.SentryLogcatAdapter.e("TranscriptionService", "Transcription error", e)
            io.sentry.Sentry.captureException(e)
            return TranscriptionResult(
                success = false,
                errorMessage = "Transcription error: ${e.message}"
            )
        }
    }
}
