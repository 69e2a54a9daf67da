/*
 * Polls a remote transcription job until its base job finishes, collecting the partial results
 * stored under numbered part keys. run wraps poll so every outcome, including cancellation and
 * thrown errors, becomes a JobPollResult. Each cycle first fetches the base job status, then asks
 * the transcriber for up to nine part responses. Newly completed parts are folded into shared
 * lists of segments, handled part keys and covered time ranges, and reported through the optional
 * stream, segment and progress callbacks. If the base job completes but no part response ever
 * appears, a short retry loop on the first part key runs before giving up.
 */
package app.ui2

import android.util.Log
import dorvaren.app.SubtitleItem
import io.sentry.Sentry
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Each callback is optional, and a null one just skips that kind of report. totalDuration must be
 * above zero for any segment-map report to be sent.
 */
class LongPollingJob(
    private val totalDuration: Long,
    private val onStream: ((List<SubtitleItem>) -> Unit)?,
    private val videoWidth: Int?,
    private val jobId: String,
    private val jobUrl: String,
    private val transcriber: TranscriptionService,
    private val onSegments: ((List<TimeSegmentStatus>) -> Unit)?,
    private val onProgress: ((String) -> Unit)?
) {
    /**
     * The CancellationException handler must stay before the generic one. CancellationException is
     * itself an Exception, so otherwise a user cancel would be reported as a polling error and
     * sent to Sentry.
     */
    suspend fun run(): JobPollResult {
        return try {
            poll()
        } catch (cancelled: CancellationException) {
            SentryLogcatAdapter.w(TAG, "Long polling cancelled by user")
            JobPollResult(success = false, errorMessage = "Transcription cancelled")
        } catch (error: Exception) {
            SentryLogcatAdapter.e(TAG, "Long polling error", error)
            Sentry.captureException(error)
            JobPollResult(success = false, errorMessage = "Long polling error: ${error.message}")
        }
    }

    private suspend fun poll(): JobPollResult {
        Log.d(TAG, "Starting long polling for job: $jobId")
        Log.d(TAG, "Job URL: $jobUrl")

        // pollInterval and timeout are treated as seconds, and every delay multiplies the interval
        // by 1000.
        val baseInterval = transcriber.requiredConfig.pollInterval.toLong()
        // Every loop pass counts, failed fetches included. With a 5 second interval, 360 attempts
        // bound polling to about 1800 seconds of waiting plus fetch time.
        val maxAttempts = 360
        val configTimeout = transcriber.requiredConfig.timeout.toLong()
        val pollInterval = baseInterval
        Log.d(TAG, "Using poll interval: ${pollInterval}s, max attempts: $maxAttempts, timeout: ${configTimeout}s")

        // The no-response clock starts when polling starts. It is reset only by a successful base
        // status fetch or a non-empty batch of part responses.
        var lastResponseTime = System.currentTimeMillis()
        val allSegments = mutableListOf<JobSegment>()
        // Holds part keys whose completed response has been consumed, so a part returned again in
        // later cycles is not added twice. Parts still processing, with a null status or with an
        // error status are not recorded and are read again next cycle.
        val processedPartNums = mutableSetOf<String>()
        // Holds the millisecond start and end of each completed part that covered a non-empty
        // span. The whole list is passed to buildChunks whenever a range is added.
        val completedTimeRanges = mutableListOf<Pair<Long, Long>>()

        Log.d(TAG, "Using config timeout: $configTimeout seconds")

        // Part keys are the base ID plus "__" and a number, so a job ID that is itself a part key
        // is cut back at its first "__". For example "abc__3" becomes "abc", and "abc" stays
        // unchanged.
        var baseJobId = jobId
        if (jobId.contains("__")) {
            baseJobId = jobId.substringBefore("__")
        }
        Log.d(TAG, "Base job ID: $baseJobId")

        // Sends an initial segment map, built from no completed ranges, before the first poll.
        if (totalDuration > 0 && onSegments != null) {
            val initialSegments = transcriber.buildChunks(emptyList(), totalDuration, false)
            Log.d(TAG, "Generated ${initialSegments.size} initial segments, all incomplete")
            onSegments.invoke(initialSegments)
        }

        var attempt = 0
        var shouldReturnSegments = false

        while (true) {
            currentCoroutineContext().ensureActive()
            attempt += 1
            val currentTime = System.currentTimeMillis()
            // Integer division yields whole seconds, so 300.9 seconds of silence counts as 300 and
            // does not yet exceed a 300 second timeout.
            val timeSinceLastSuccess = (currentTime - lastResponseTime) / 1000

            if (timeSinceLastSuccess > configTimeout) {
                SentryLogcatAdapter.w(TAG, "Timeout reached: no response for $configTimeout seconds")
                return JobPollResult(success = false, errorMessage = "Job polling timed out: no response for $configTimeout seconds")
            }

            if (attempt > maxAttempts) {
                SentryLogcatAdapter.w(TAG, "Maximum attempts ($maxAttempts) reached")
                return JobPollResult(success = false, errorMessage = "Maximum polling attempts ($maxAttempts) reached")
            }

            Log.d(TAG, "Poll attempt $attempt/$maxAttempts (time since last response: ${timeSinceLastSuccess}s, timeout: ${configTimeout}s)")

            // A failed status fetch does not reset the no-response clock, so repeated failures end
            // in either the timeout or the attempt limit.
            val baseResult = withContext(Dispatchers.IO) { JobStatusFetcher(transcriber, baseJobId, jobUrl) }
            if (!baseResult.success) {
                SentryLogcatAdapter.w(TAG, "Failed to get base job status: ${baseResult.errorMessage}")
                currentCoroutineContext().ensureActive()
                delay(pollInterval * 1000L)
                continue
            }

            lastResponseTime = System.currentTimeMillis()
            Log.d(TAG, "Got valid response, timeout reset")

            val baseJobStatus = baseResult.status
            Log.d(TAG, "Base job ($baseJobId) status: $baseJobStatus")

            // Any base status other than these three ends polling at once as a failure.
            if (baseJobStatus == "completed" || baseJobStatus == "processing" || baseJobStatus == "received") {
                // Completion alone does not end the loop. The part responses are still read below
                // in the same cycle, and the flag decides whether that cycle may return.
                if (baseJobStatus == "completed") {
                    if (shouldReturnSegments) {
                        Log.d(TAG, "Base job was already completed, this is the final collection")
                    } else {
                        Log.d(TAG, "Base job completed! Will do final poll to collect all segments...")
                        shouldReturnSegments = true
                    }
                } else {
                    Log.d(TAG, "Base job still processing, continuing to poll...")
                }

                // Candidate keys of the base job's partial responses
                val possibleKeys = mutableListOf<String>()
                (1..9).forEach { partNum ->
                    possibleKeys.add("${baseJobId}__${partNum}")
                }

                // Nine candidate keys are requested each cycle, the base ID plus "__1" through
                // "__9", so parts numbered above nine are never asked for.
                val responses = transcriber.transcribeAsync(jobUrl, possibleKeys)
                // An empty map means none of the nine parts is available yet.
                if (responses.isNotEmpty()) {
                    lastResponseTime = System.currentTimeMillis()
                    Log.d(TAG, "Retrieved ${responses.size} responses from ${possibleKeys.size} potential keys, timeout reset")

                    val availableKeys = responses.keys.sorted()
                    Log.d(TAG, "Available responses this cycle: ${availableKeys.joinToString(", ")}")

                    val newSegments = mutableListOf<JobSegment>()
                    var newSegmentsAdded = false
                    var rangeAdded = false

                    // Map keys serve as the part identifiers, so the skip set is matched against
                    // whatever key strings the transcriber returns.
                    for ((partNum, responseData) in responses) {
                        if (processedPartNums.contains(partNum)) {
                            Log.d(TAG, "Response $partNum already processed, skipping")
                            continue
                        }

                        Log.d(TAG, "Processing response: $partNum")
                        val jobStatus = transcriber.parseJobStatus(responseData)
                        val status = jobStatus?.status

                        if (status == null) {
                            SentryLogcatAdapter.w(TAG, "Response $partNum status is null or invalid")
                            continue
                        }

                        Log.d(TAG, "Response $partNum status: $status")
                        when (status) {
                            "processing", "received" -> Log.d(TAG, "Response $partNum still processing (status: $status)")
                            "completed" -> {
                                // A completed part with no segments gets the range (0, 0). That
                                // range fails the start-before-end check below, so the part is
                                // marked handled but adds no time range.
                                val segments = jobStatus?.segments ?: emptyList()
                                val timeRange = if (segments.isNotEmpty()) {
                                    transcriber.computeTimeRange(segments)
                                } else {
                                    Pair(0.0, 0.0)
                                }

                                val startSec = timeRange.first.toDouble()
                                val endSec = timeRange.second.toDouble()
                                // Seconds become milliseconds by truncation, for example 12.3456 s
                                // becomes 12345 ms.
                                val startMs = (startSec * 1000).toLong()
                                val endMs = (endSec * 1000).toLong()
                                val startTimeStr = transcriber.formatTime(startSec)
                                val endTimeStr = transcriber.formatTime(endSec)

                                Log.d(TAG, "Response $partNum completed with ${segments.size} segments")
                                if (segments.isNotEmpty()) {
                                    Log.d(TAG, "Response $partNum completed with ${segments.size} segments covering $startTimeStr - $endTimeStr")
                                    allSegments.addAll(segments)
                                    newSegments.addAll(segments)
                                    processedPartNums.add(partNum)
                                    Log.d(TAG, "Total segments collected so far: ${allSegments.size}")
                                    newSegmentsAdded = true
                                } else {
                                    Log.d(TAG, "Response $partNum marked as completed but has no segments (gap in audio)")
                                    processedPartNums.add(partNum)
                                }

                                // Zero-length or reversed ranges are dropped, so they never reach
                                // buildChunks.
                                if (startMs < endMs) {
                                    completedTimeRanges.add(Pair(startMs, endMs))
                                    Log.d(TAG, "Marked time range $startTimeStr - $endTimeStr as completed")
                                    rangeAdded = true
                                }
                            }
                            else -> SentryLogcatAdapter.w(TAG, "Response $partNum has error status: $status")
                        }
                    }

                    // Only segments first seen in this cycle are streamed, split using videoWidth,
                    // so the UI receives each part's subtitles once.
                    if (newSegmentsAdded) {
                        onStream?.let { callback ->
                            val streamed = transcriber.splitSubtitles(newSegments, videoWidth)
                            Log.d(TAG, "Streaming ${streamed.size} new subtitles to UI")
                            callback.invoke(streamed)
                        }
                    }

                    // The segment map is rebuilt from all completed ranges so far, not just this
                    // cycle's, and only when a range was actually added.
                    if (rangeAdded && onSegments != null && totalDuration > 0) {
                        val chunks = transcriber.buildChunks(completedTimeRanges, totalDuration, shouldReturnSegments)
                        onSegments.invoke(chunks)
                    }

                    Log.d(TAG, "Completed responses: ${processedPartNums.size}")
                    Log.d(TAG, "Total segments collected: ${allSegments.size}")
                    // The reported count of handled parts includes completed parts that had no
                    // segments.
                    onProgress?.invoke("Processing transcription results...\n${processedPartNums.size} responses processed")

                    // Once the base job is completed, a batch with collected segments returns at
                    // once, even in the cycle that first saw completion. If parts were handled but
                    // none had segments, the job fails. If nothing was handled yet, for example
                    // because every returned part was still processing, polling goes on.
                    if (shouldReturnSegments) {
                        if (allSegments.isNotEmpty()) {
                            // sortedWith yields a new sorted list, so allSegments keeps its
                            // arrival order.
                            val sortedSegments = allSegments.sortedWith(ComparatorByKey(10))
                            Log.d(TAG, "Base job completed and segments collected! Total segments: ${sortedSegments.size}")
                            val startTime = transcriber.formatTime(sortedSegments.first().start)
                            val endTime = transcriber.formatTime(sortedSegments.last().end)
                            Log.d(TAG, "Final time range: $startTime - $endTime")
                            return JobPollResult(success = true, segments = sortedSegments)
                        }

                        if (processedPartNums.isNotEmpty()) {
                            Log.d(TAG, "Base job completed but no segments found in any responses")
                            return JobPollResult(success = false, errorMessage = "Job completed but no transcription segments were generated")
                        }
                    }
                } else {
                    // When no responses arrive after completion, segments collected in earlier
                    // cycles are returned. Without any, the loop is left for the retry loop on the
                    // first part key.
                    if (shouldReturnSegments) {
                        if (allSegments.isNotEmpty()) {
                            val sortedSegments = allSegments.sortedWith(ComparatorByKey(8))
                            Log.d(TAG, "Base job completed, no new responses, but we have ${sortedSegments.size} collected segments → returning success")
                            return JobPollResult(success = true, segments = sortedSegments)
                        }

                        Log.d(TAG, "Base job completed but no response segments found - KV may be cold, retrying first key...")
                        break
                    }

                    // Continuing here skips the wait at the bottom of the loop, because this
                    // branch has already waited.
                    Log.d(TAG, "No responses available yet, waiting $pollInterval seconds...")
                    currentCoroutineContext().ensureActive()
                    delay(pollInterval * 1000L)
                    continue
                }
            } else {
                SentryLogcatAdapter.d(TAG, "Base job has error status: $baseJobStatus")
                return JobPollResult(success = false, errorMessage = "Base job failed with status: $baseJobStatus")
            }

            Log.d(TAG, "Waiting $pollInterval seconds before next polling cycle...")
            currentCoroutineContext().ensureActive()
            delay(pollInterval * 1000L)
        }

        // The base job finished without any part responses; retry the first part key a few times
        val extraAttempts = 5
        // Only part 1 is retried, and it is fetched through the same status path as the base job.
        val retryKey = "${baseJobId}__1"

        // There are five tries with one second between them and no wait after the last, so the
        // loop adds about four seconds plus fetch time. A completed answer without segments counts
        // as a miss, and the next try follows.
        for (retryAttempt in 0 until extraAttempts) {
            Log.d(TAG, "Retry attempt ${retryAttempt + 1}/$extraAttempts for key: $retryKey")
            try {
                val retryResult = withContext(Dispatchers.IO) { JobStatusFetcher(transcriber, retryKey, jobUrl) }
                if (retryResult.success && retryResult.status == "completed") {
                    Log.d(TAG, "Found response on retry attempt ${retryAttempt + 1}!")
                    val segments = retryResult.segments ?: emptyList()
                    if (segments.isNotEmpty()) {
                        val sorted = segments.sortedWith(ComparatorByKey(9))
                        return JobPollResult(success = true, segments = sorted)
                    }
                }
            } catch (error: Exception) {
                // A failed try is only logged, so one thrown error does not end the remaining
                // retries.
                SentryLogcatAdapter.w(TAG, "Retry attempt ${retryAttempt + 1} failed: ${error.message}")
            }

            if (retryAttempt < extraAttempts - 1) {
                delay(1000L)
            }
        }

        Log.d(TAG, "All retry attempts failed - job may have actually failed")
        return JobPollResult(success = false, errorMessage = "Base job completed but no response segments were found after retries")
    }

    companion object {
        private const val TAG = "TranscriptionService"
    }
}
