/*
 * Opens a server-sent events connection for one transcription job and reads it line by line until
 * a single JobPollResult can be built. Each data line is parsed by the service, and segments that
 * fall in time ranges already seen are dropped. The remaining segments are added to a running
 * list, their span is recorded in milliseconds, and the partial-subtitle, chunk-progress and
 * status callbacks fire. Reading stops at the end of the stream, at a [DONE] line, or at a status
 * other than received, processing or completed. HTTP failures, cancellation and any Exception all
 * end as a failed result instead of propagating.
 */
package app.ui2

import android.util.Log
import dorvaren.app.SubtitleItem
import app.headers.RequestHeaders
import io.sentry.Sentry
import io.sentry.android.core.SentryLogcatAdapter
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job

// Streams transcription segments of a job from the server-sent events endpoint
class TranscriptionStreamJob(
    val durationMs: Long,
    val onPartial: ((List<SubtitleItem>) -> Unit)?,
    val videoWidth: Int?,
    val jobId: String,
    val baseUrl: String,
    val service: TranscriptionService,
    val onSegments: ((List<TimeSegmentStatus>) -> Unit)?,
    val onStatus: ((String) -> Unit)?
) {
    /**
     * Succeeds only when at least one new segment arrived, even if the stream stopped early on an
     * unexpected status. Every other outcome is a failed result with a message and no segments.
     */
    @OptIn(InternalCoroutinesApi::class) // invokeOnCompletion(onCancelling = true)
    suspend fun run(scope: CoroutineScope): JobPollResult {
        val jobId = jobId
        val baseUrl = baseUrl
        val durationMs = durationMs
        val onSegments = onSegments
        val videoWidth = videoWidth
        val onPartial = onPartial
        val onStatus = onStatus
        return try {
            Log.d("TranscriptionService", "Starting SSE streaming for job: $jobId")

            // Strip the prefix up to "__" if present
            val cleanJobId = if (jobId.contains("__")) {
                // Keeps what follows the first "__", so "a__b" becomes "b" and "a__b__c" becomes
                // "b__c".
                jobId.substringAfter("__")
            } else {
                jobId
            }

            // Construct SSE endpoint URL: baseUrl/stream/jobId
            val streamUrl = if (baseUrl.endsWith("/")) "${baseUrl}stream/$cleanJobId" else "$baseUrl/stream/$cleanJobId"
            Log.d("TranscriptionService", "SSE stream URL: $streamUrl")

            // Client without read timeout for the long-running stream
            val sseStreamClient = okhttp3.OkHttpClient.Builder().apply {
                    connectTimeout(30L, TimeUnit.SECONDS)
                    readTimeout(0L, TimeUnit.SECONDS)
                }.build()

            // Build SSE request with streaming headers
            val request = okhttp3.Request.Builder().apply {
                url(streamUrl)
                header("Accept", "text/event-stream")
                header("Cache-Control", "no-cache")
                (service.requestHeaders as RequestHeaders).addHeaders(this)
            }.build()

            // allSegments collects every accepted segment in arrival order. processedRanges holds
            // one millisecond span per accepted batch; it is passed to excludeRanges to drop
            // repeats and to buildChunks to report progress.
            var allSegments = mutableListOf<JobSegment>()
            var processedRanges = mutableListOf<Pair<Long, Long>>()
            // Emit initial empty chunk if we have offset
            if (durationMs > 0 && onSegments != null) {
                // With no ranges yet, the first progress report is built from an empty list.
                onSegments.invoke(
                    service.buildChunks(
                        emptyList(),
                        durationMs,
                        false
                    )
                )
            }

            // Use the SSE stream client (configured with no read timeout)
            val call = sseStreamClient.newCall(request)
            // execute blocks the calling thread until headers arrive, and use closes the response
            // on every exit, including the early returns below.
            call.execute().use { response ->
                if (!response.isSuccessful) {
                    val errorMsg = "SSE stream HTTP ${response.code}: ${response.message}"
                    SentryLogcatAdapter.d("TranscriptionService", errorMsg)
                    // Returns at once; apart from the initial empty chunk, no callback has fired
                    // yet.
                    return JobPollResult(
                        false,
                        null,
                        errorMsg
                    )
                }
                val body = response.body
                val source = body?.source() ?: return JobPollResult(
                    false,
                    null,
                    "SSE stream source is null"
                )
                Log.d("TranscriptionService", "SSE stream connected, reading events...")

                // Emit status update after successful connection
                onStatus?.invoke("Finalizing...")
                // Cancelling the coroutine cancels the call, so a read blocked on a silent server
                // ends as well.
                scope.coroutineContext.job.invokeOnCompletion(onCancelling = true) { call.cancel() }

                // Read SSE events line by line
                try {
                    while (true) {
                        // A CancellationException thrown here is caught by the inner handler, so
                        // reading stops and the outer handler returns the cancelled result.
                        scope.ensureActive()
                        // readUtf8Line returns null only when the source is exhausted, which ends
                        // the loop normally.
                        val line = source.readUtf8Line()
                        if (line == null) {
                            Log.d("TranscriptionService", "SSE stream ended")
                            break
                        }

                        Log.d("TranscriptionService", "SSE event: $line")

                        // Only lines with the exact six-character prefix are handled; event names,
                        // comments and blank separator lines are passed over.
                        if (line.startsWith("data: ")) {
                            val data = line.substring(6) // Remove "data: " prefix

                            // Check for special [DONE] message
                            if (data == "[DONE]") {
                                Log.d("TranscriptionService", "SSE stream completed")
                                break
                            }

                            // Parse event data
                            val jobStatus = service.parseJobStatus(data) ?: continue

                            val status = jobStatus.status

                            // Only process if status is received/processing or completed
                            if (status == "processing" || status == "received" || status == "completed") {
                                // A status without a segments array is skipped, and the "Creating
                                // Subtitles..." update is not sent for it.
                                val segmentsArr = jobStatus.segments ?: continue
                                val newSegmentsJson = service.excludeRanges(
                                    segmentsArr,
                                    processedRanges
                                )
                                if (newSegmentsJson.isNotEmpty()) {
                                    allSegments.addAll(newSegmentsJson)
                                    val tr = service.computeTimeRange(newSegmentsJson)
                                    // Seconds become whole milliseconds, so a span of 12.5 to 20.0
                                    // is recorded as 12500 to 20000.
                                    val startMs = (tr.first * 1000.0).toLong()
                                    val endMs = (tr.second * 1000.0).toLong()
                                    // A zero-width or reversed span is left out of the ranges that
                                    // later go to excludeRanges and buildChunks.
                                    if (startMs < endMs) processedRanges.add(
                                        Pair(
                                            startMs,
                                            endMs
                                        )
                                    )

                                    // Emit partial callback
                                    onPartial?.invoke(
                                        service.splitSubtitles(
                                            newSegmentsJson,
                                            videoWidth
                                        )
                                    )

                                    // Emit updated chunks if an offset is set
                                    if (onSegments != null && durationMs > 0) {
                                        onSegments.invoke(
                                            service.buildChunks(
                                                processedRanges,
                                                durationMs,
                                                false
                                            )
                                        )
                                    }
                                    Log.d(
                                        "TranscriptionService",
                                        "SSE: Processed ${newSegmentsJson.size} new segments (${segmentsArr.size} total received)"
                                    )
                                } else Log.d(
                                    "TranscriptionService",
                                    "SSE: No new segments in this batch (${segmentsArr.size} total received)"
                                )
                                // Sent for every batch that carried a segments array, even one in
                                // which nothing was new.
                                onStatus?.invoke("Creating Subtitles...")
                            } else {
                                // Stream ended early with another status
                                SentryLogcatAdapter.w(
                                    "TranscriptionService",
                                    "SSE stream completed early with status: $status"
                                )
                                // Segments collected before this point still lead to a successful
                                // result below.
                                break
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Read errors are logged and rethrown: no result is built from whatever arrived
                    // before the error.
                    SentryLogcatAdapter.e(
                        "TranscriptionService",
                        "Error reading SSE stream",
                        e
                    )
                    // A read cut by cancelling the call counts as cancelled
                    scope.ensureActive()
                    throw e
                }
                // Sorting produces a new list; allSegments itself stays in arrival order.
                if (allSegments.isNotEmpty()) {
                    val ordered =
                        allSegments.sortedWith(ComparatorByKey(11))
                    Log.d(
                        "TranscriptionService",
                        "SSE streaming completed with ${ordered.size} segments"
                    )
                    JobPollResult(true, ordered)
                } else JobPollResult(
                    false,
                    null,
                    "No segments received from SSE stream"
                )
            }
        } catch (e: CancellationException) {
            // This handler must come before the Exception handler because CancellationException is
            // an Exception subclass. Cancellation is not rethrown, so the caller receives a failed
            // result.
            SentryLogcatAdapter.w(
                "TranscriptionService",
                "SSE streaming cancelled by user"
            )
            JobPollResult(
                false,
                null,
                "Transcription cancelled"
            )
        } catch (e: Exception) {
            SentryLogcatAdapter.e("TranscriptionService", "SSE streaming error", e)
            // Besides being logged, the exception is passed to Sentry.captureException.
            Sentry.captureException(e)
            // The message embeds e.message, which shows as "null" when the exception carries none.
            JobPollResult(
                false,
                null,
                "SSE streaming error: ${e.message}"
            )
        }
    }
}
