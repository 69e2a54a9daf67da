/*
 * Parses a transcription server's job replies into segments and words, turns those segments into
 * timed subtitle items sized to the video width, and derives time ranges and 10-second coverage
 * chunks from them. The companion's helpers keep no state and work only on their arguments. The
 * instance holds the config, the subscription manager and the request headers. It hands a full run
 * to TranscriptionJob and an upload to TranscriptionJobSubmitter, and those classes call back into
 * it through the instance wrappers and the extension properties at the end. The instance also
 * reads stored values from a job URL over HTTP with OkHttp, one GET request per key.
 */
package app.ui2

import android.content.Context
import app.headers.RequestHeaders
import dorvaren.app.SubtitleItem
import dorvaren.app.WordWithTiming
import dorvaren.app.config.ConfigRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import java.util.UUID
import kotlin.math.max
import kotlin.math.min

/**
 * Holds the collaborators that the job classes reach through this instance; configRepository and
 * subscriptionManager may be null, and transcribe copes with a null config itself.
 */
class TranscriptionService(
    val context: Context,
    @JvmField val configRepository: ConfigRepository?,
    val subscriptionManager: SubscriptionManager?,
    @JvmField val requestHeaders: RequestHeaders
) {
    // The config and the subscription manager as the job classes read them, which need both
    val requiredConfig get() = configRepository!!
    /**
     * Both getters throw NullPointerException if the constructor got null, so only code that runs
     * with both present may read them.
     */
    val requiredSubscriptionManager get() = subscriptionManager!!

    /**
     * Each helper here works only on its arguments and keeps nothing between calls, so any thread
     * can call it.
     */
    companion object {
        private const val TAG = "TranscriptionService"

        /**
         * A missing "status" key, an empty string or the literal text "null" all give a null
         * status. A missing "segments" key gives null segments. Any parse error, such as a reply
         * that is not a JSON object, returns null for the whole reply instead of throwing.
         */
        fun parseJobStatus(response: String): JobStatusResponse? {
            return try {
                val jsonObject = JSONObject(response)
                val status = if (jsonObject.has("status")) {
                    val v = jsonObject.getString("status")
                    if (v == "null" || v.isEmpty()) null else v
                } else null
                val segments = if (jsonObject.has("segments")) parseSegments(jsonObject.getJSONArray("segments")) else null
                JobStatusResponse(status, segments)
            } catch (e: Exception) {
                android.util.Log.e(TAG, "Error parsing job response as JSON", e)
                null
            }
        }

        /**
         * Missing "start" or "end" values default to 0.0, and segments with an empty sentence are
         * dropped. An exception partway through stops the loop, but the segments added before it
         * are still returned.
         */
        fun parseSegments(segmentsArray: JSONArray): ArrayList<JobSegment> {
            val segments = ArrayList<JobSegment>()
            try {
                for (i in 0 until segmentsArray.length()) {
                    val segmentObj = segmentsArray.getJSONObject(i)
                    val sentence = segmentObj.optString("sentence", "")
                    val start = segmentObj.optDouble("start", 0.0)
                    val end = segmentObj.optDouble("end", 0.0)
                    // A segment without a "words" key gets null words, not an empty list;
                    // toWordsWithTiming and computeTimeRange treat null and empty the same way.
                    val words = if (segmentObj.has("words")) parseWords(segmentObj.getJSONArray("words")) else null
                    if (sentence.isNotEmpty()) segments.add(JobSegment(sentence, words, start, end))
                }
                android.util.Log.d(TAG, "Extracted ${segments.size} segments from JSON response")
            } catch (e: Exception) {
                android.util.Log.e(TAG, "Error extracting segments from JSON response", e)
            }
            return segments
        }

        /**
         * Works like parseSegments: empty words are skipped, and on an error the words parsed so
         * far are returned.
         */
        fun parseWords(wordsArray: JSONArray): ArrayList<JobWord> {
            val words = ArrayList<JobWord>()
            try {
                for (i in 0 until wordsArray.length()) {
                    val wordObj = wordsArray.getJSONObject(i)
                    val word = wordObj.optString("word", "")
                    val start = wordObj.optDouble("start", 0.0)
                    val end = wordObj.optDouble("end", 0.0)
                    // Null means the server sent no probability; a key that is present but not a
                    // number becomes 0.0.
                    val probability = if (wordObj.has("probability")) wordObj.optDouble("probability", 0.0) else null
                    if (word.isNotEmpty()) words.add(JobWord(word, start, end, probability))
                }
                android.util.Log.d(TAG, "Extracted ${words.size} words from JSON response")
            } catch (e: Exception) {
                android.util.Log.e(TAG, "Error extracting words from JSON response", e)
            }
            return words
        }

        fun parseJobSubmission(response: String): JobSubmissionResponse? {
            return try {
                // Matches the raw text instead of parsing JSON, so only the compact form
                // "job_id":"value" with no space after the colon is found. The value ends at the
                // first double quote.
                val jobIdMatcher = Regex("\"job_id\":\"([^\"]+)\"").find(response)

                val jobUrlMatcher = Regex("\"job_url\":\"([^\"]+)\"").find(response)

                val nextActionMatcher = Regex("\"client_next_action\":\"([^\"]+)\"").find(response)

                // job_id and job_url are both required; client_next_action is optional and becomes
                // null when absent.
                if (jobIdMatcher != null && jobUrlMatcher != null) {
                    val jobId = jobIdMatcher.groupValues[1]
                    val jobUrl = jobUrlMatcher.groupValues[1]
                    val nextAction = if (nextActionMatcher != null) nextActionMatcher.groupValues[1] else null
                    android.util.Log.d(TAG, "Parsed job_id: $jobId")
                    android.util.Log.d(TAG, "Parsed job_url: $jobUrl")
                    if (nextAction != null) android.util.Log.d(TAG, "Parsed client_next_action: $nextAction")
                    JobSubmissionResponse(jobId, jobUrl, nextAction)
                } else {
                    android.util.Log.e(TAG, "Failed to parse job_id or job_url from response")
                    null
                }
            } catch (e: Exception) {
                android.util.Log.e(TAG, "Error parsing job submission response", e)
                null
            }
        }

        /**
         * Seconds become milliseconds by truncation, so 1.2345 s gives 1234 ms. Null or empty
         * words give null, but a list in which every word fails isValid gives an empty list.
         */
        fun toWordsWithTiming(segment: JobSegment): ArrayList<WordWithTiming>? {
            val words = segment.words
            if (words.isNullOrEmpty()) return null
            val allWords = words.map { word ->
                WordWithTiming(text = word.word, startMs = (word.start * 1000).toLong(), endMs = (word.end * 1000).toLong())
            }
            return ArrayList(allWords.filter { it.isValid() })
        }

        /**
         * Fractions are dropped before splitting, so 125.9 s gives 125 s, that is 2 minutes and 5
         * seconds, shown as "02:05". Minutes are not capped, so 6000 s shows as "100:00".
         */
        fun formatTime(timeSeconds: Double): String {
            val totalSeconds = timeSeconds.toInt()
            val minutes = totalSeconds / 60
            val seconds = totalSeconds % 60
            return String.format("%02d:%02d", minutes, seconds)
        }

        /**
         * subtitleSize is the video width passed in by the instance wrapper. A positive width
         * turns on line limits from SubtitleUtils.computeTextMetrics; zero or less keeps one item
         * per segment, unsplit.
         */
        fun splitSubtitles(segments: List<JobSegment>, subtitleSize: Int): ArrayList<SubtitleItem> {
            val result = ArrayList<SubtitleItem>()
            if (subtitleSize > 0) {
                val limits = SubtitleUtils.computeTextMetrics(subtitleSize)
                val subtitleItems = ArrayList<SubtitleItem>()
                segments.forEach { segment ->
                    val wordsWithTiming = toWordsWithTiming(segment)
                    android.util.Log.d("TEST_LOG_1", "Segment: ${segment.sentence}, start: ${segment.start}, end: ${segment.end}")
                    subtitleItems.add(SubtitleItemFactory.createSubtitleItem(segment.sentence, (segment.start * 1000).toLong(), (segment.end * 1000).toLong(), wordsWithTiming))
                }
                subtitleItems.forEach { item ->
                    val processed = item.text.trim()
                    val split: List<SubtitleItem> = when {
                        processed.isEmpty() -> listOf(item)
                        // Text that contains whitespace is split at word boundaries, and only when
                        // it is longer than maxCharsPerLine or has more than maxWordsPerLine
                        // words.
                        processed.contains("\\s".toRegex()) -> {
                            val words = processed.split("\\s+".toRegex())
                            val tooLong = processed.length > limits.maxCharsPerLine || words.size > limits.maxWordsPerLine
                            if (!tooLong) listOf(item)
                            else {
                                val karaokeWords = item.karaokeWords
                                // Karaoke grouping needs the text's words and the karaoke words to
                                // match one for one, because buildPhrase takes its timing from the
                                // same indices it uses for the text.
                                if (karaokeWords.isNotEmpty() && words.size == karaokeWords.size) {
                                    // Group word indices so each group stays within the limits
                                    val groups = ArrayList<TimedChunk>()
                                    val currentIndices = ArrayList<Int>()
                                    var currentLength = 0
                                    for (index in words.indices) {
                                        val word = words[index]
                                        val lengthWithSpace = currentLength + (if (currentIndices.isNotEmpty()) 1 else 0)
                                        // A group is closed only when it already holds a word, so
                                        // a single word longer than the limit still forms a group
                                        // of its own. With maxCharsPerLine 10, "hello big world"
                                        // gives "hello big" (9 characters) and then "world", since
                                        // 9 + 1 + 5 = 15 is over the limit.
                                        if ((word.length + lengthWithSpace > limits.maxCharsPerLine || currentIndices.size + 1 > limits.maxWordsPerLine) && currentIndices.isNotEmpty()) {
                                            groups.add(SubtitleUtils.buildPhrase(currentIndices, karaokeWords, words))
                                            currentIndices.clear()
                                            currentLength = 0
                                        }
                                        currentIndices.add(index)
                                        // currentLength counts the joined group with single
                                        // spaces: the first word adds its own length, and each
                                        // later word adds its length plus one.
                                        currentLength = if (currentIndices.size == 1) word.length else word.length + (currentLength + 1)
                                    }
                                    if (currentIndices.isNotEmpty()) {
                                        groups.add(SubtitleUtils.buildPhrase(currentIndices, karaokeWords, words))
                                    }
                                    // Every group gets a fresh UUID, so the pieces cut from one
                                    // item never share an id.
                                    groups.map { group ->
                                        item.copy(
                                            id = UUID.randomUUID().toString(),
                                            text = group.text,
                                            startTimeMs = group.startTimeMs,
                                            endTimeMs = group.endTimeMs,
                                            karaokeWords = group.karaokeWords
                                        )
                                    }
                                }
                                else if (karaokeWords.isNotEmpty() && words.size != karaokeWords.size) {
                                    android.util.Log.w("SubtitleSplitter", "Karaoke word count mismatch: text has ${words.size} words, karaoke has ${karaokeWords.size} words")
                                    // When the counts differ, the whole text is passed to
                                    // splitIntoWords as one chunk, so this item is not cut to the
                                    // line limits.
                                    SubtitleUtils.splitIntoWords(item, listOf(item.text))
                                }
                                else {
                                    // Without karaoke timing, words are packed greedily under the
                                    // same two limits, and splitIntoWords then times the resulting
                                    // text chunks.
                                    val chunks = ArrayList<String>()
                                    var buffer = StringBuilder()
                                    var wordCount = 0
                                    words.forEach { word ->
                                        val potentialLen = buffer.length + (if (buffer.isEmpty()) 0 else 1) + word.length
                                        val wouldExceedWords = wordCount + 1 > limits.maxWordsPerLine
                                        if (potentialLen > limits.maxCharsPerLine || wouldExceedWords) {
                                            if (buffer.isNotEmpty()) { chunks.add(buffer.toString()); buffer.clear(); wordCount = 0 }
                                        }
                                        if (buffer.isNotEmpty()) buffer.append(' ')
                                        buffer.append(word); wordCount++
                                    }
                                    if (buffer.isNotEmpty()) chunks.add(buffer.toString())
                                    SubtitleUtils.splitIntoWords(item, chunks)
                                }
                            }
                        }
                        // Text with no whitespace, such as unspaced CJK text, is cut by character
                        // count, and only when it is longer than maxCharsPerLine.
                        processed.length > limits.maxCharsPerLine -> {
                            android.util.Log.d("SubtitleSplitter", "splitByCharacters: text='${processed.take(20)}...' length=${processed.length}, maxChars=${limits.maxCharsPerLine}")
                            val chunks = ArrayList<String>()
                            var chunkStart = 0
                            while (chunkStart < processed.length) {
                                val remaining = processed.length - chunkStart
                                val chunkLength = min(limits.maxCharsPerLine, remaining)
                                // Whatever fits in the remaining room becomes the last chunk, so
                                // the loop never splits a tail that already fits.
                                if (chunkLength == remaining) {
                                    chunks.add(processed.substring(chunkStart))
                                    break
                                }
                                var chunkEnd = chunkStart + chunkLength
                                val candidate = processed.substring(chunkStart, chunkEnd)
                                val breakChars = listOf('\u3002', '\uff01', '\uff1f', '.', '!', '?', '\uff0c', ',', '\uff1b', ';', '\uff1a', ':')
                                // Prefer to break after punctuation within the last 10 characters
                                var breakAt = -1
                                // Only the last 10 characters of a full-size piece are checked for
                                // punctuation. With maxCharsPerLine 16, positions 15 down to 6 are
                                // checked, and a comma at position 8 cuts the piece to 9
                                // characters.
                                val lowest = max(0, candidate.length - 10)
                                for (pos in candidate.length - 1 downTo lowest) {
                                    if (breakChars.contains(candidate[pos])) {
                                        breakAt = pos + 1
                                        break
                                    }
                                }
                                // Punctuation on the very last character gives breakAt equal to
                                // the piece length, and that takes the else branch, which yields
                                // the same full piece.
                                if (breakAt > 0 && breakAt < candidate.length) {
                                    chunkEnd = chunkStart + breakAt
                                    chunks.add(processed.substring(chunkStart, chunkEnd))
                                } else {
                                    chunks.add(candidate)
                                }
                                // The next piece starts right after the cut, so the chunks join
                                // back into the trimmed text with nothing lost or repeated.
                                chunkStart = chunkEnd
                            }
                            android.util.Log.d("SubtitleSplitter", "splitByCharacters: created ${chunks.size} chunks")
                            SubtitleUtils.splitIntoWords(item, chunks)
                        }
                        else -> listOf(item)
                    }
                    result.addAll(split)
                }
            } else {
                // Without a width there are no line limits, so each segment becomes exactly one
                // subtitle item.
                segments.forEach { segment ->
                    val wordsWithTiming = toWordsWithTiming(segment)
                    android.util.Log.d("TEST_LOG_2", "Segment: ${segment.sentence}, start: ${segment.start}, end: ${segment.end}")
                    result.add(SubtitleItemFactory.createSubtitleItem(segment.sentence, (segment.start * 1000).toLong(), (segment.end * 1000).toLong(), wordsWithTiming))
                }
            }
            return result
        }

        /**
         * Drops every segment that overlaps any range. Times are in milliseconds and the test is
         * strict, so touching ends do not count: a segment from 5.0 s to 7.5 s (5000–7500 ms) is
         * kept next to a range from 7500 to 9000 ms.
         */
        fun excludeRanges(segments: List<JobSegment>, jobRanges: ArrayList<Pair<Long, Long>>): List<JobSegment> {
            if (jobRanges.isEmpty()) return segments
            return segments.filter { segment ->
                val startMs = (segment.start * 1000).toLong()
                val endMs = (segment.end * 1000).toLong()
                jobRanges.none { jobRange ->
                    val jobStartMs = jobRange.first
                    val jobEndMs = jobRange.second
                    startMs < jobEndMs && endMs > jobStartMs
                }
            }
        }

        /**
         * Word timing takes priority: a segment with words adds its first word's start and its
         * last word's end, which can be narrower than the segment's own start and end.
         */
        fun computeTimeRange(segments: List<JobSegment>): Pair<Double, Double> {
            if (segments.isEmpty()) return Pair(0.0, 0.0)
            var minStart = Double.MAX_VALUE
            // Double.MIN_VALUE is the smallest positive double, not the most negative one, so
            // maxEnd stays at that value when every end is zero or less. The check below then
            // falls back to the first segment's start and the last segment's end.
            var maxEnd = Double.MIN_VALUE
            segments.forEach { segment ->
                val words = segment.words
                if (words != null && words.isNotEmpty()) {
                    val firstWord = words.first()
                    val lastWord = words.last()
                    minStart = min(minStart, firstWord.start)
                    maxEnd = max(maxEnd, lastWord.end)
                    android.util.Log.d(TAG, "Segment '${segment.sentence.take(30)}...' word-level timing: ${formatTime(firstWord.start)} - ${formatTime(lastWord.end)}")
                } else {
                    minStart = min(minStart, segment.start)
                    maxEnd = max(maxEnd, segment.end)
                    android.util.Log.d(TAG, "Segment '${segment.sentence.take(30)}...' segment-level timing: ${formatTime(segment.start)} - ${formatTime(segment.end)}")
                }
            }
            if (minStart == Double.MAX_VALUE || maxEnd == Double.MIN_VALUE) {
                val firstSegment = segments.first()
                val lastSegment = segments.last()
                minStart = firstSegment.start
                maxEnd = lastSegment.end
            }
            android.util.Log.d(TAG, "Calculated actual time range: ${formatTime(minStart)} - ${formatTime(maxEnd)}")
            return Pair(minStart, maxEnd)
        }

        /**
         * Splits the duration into 10-second chunks starting at 0, with a shorter last chunk. A
         * duration of 25000 ms gives 0–10000, 10000–20000 and 20000–25000 ms, and a duration of
         * zero or less gives no chunks.
         */
        fun buildChunks(segments: List<Pair<Long, Long>>, durationMs: Long, whisperXUpload: Boolean): ArrayList<TimeSegmentStatus> {
            val chunks = ArrayList<TimeSegmentStatus>()

            // Upload mode: every 10-second chunk counts as transcribed
            if (whisperXUpload) {
                var start = 0L
                while (start < durationMs) {
                    val end = minOf(start + 10_000, durationMs)
                    chunks.add(TimeSegmentStatus(start, end, true))
                    start = end
                }
                return chunks
            }

            // Otherwise a 10-second chunk counts as transcribed when one range covers at least half of it
            var start = 0L
            while (start < durationMs) {
                val end = minOf(start + 10_000, durationMs)
                var overlap = 0L
                segments.forEach { seg ->
                    val segStart = seg.first
                    val segEnd = seg.second
                    val s = maxOf(start, segStart)
                    val e = minOf(end, segEnd)
                    // Only the best single overlap counts, and overlaps are not added up. Two
                    // ranges of 3 s each inside one chunk still give 3000, not 6000.
                    overlap = maxOf(overlap, maxOf(0L, e - s))
                }
                // Half is taken with integer division. For the 20000–25000 chunk the bar is 2500
                // ms, so a range from 18000 to 23000 ms, which overlaps it by 3000 ms, covers that
                // chunk but not the one before it, where it overlaps by only 2000 ms.
                val covered = overlap >= (end - start) / 2
                chunks.add(TimeSegmentStatus(start, end, covered))
                start = end
            }
            return chunks
        }

    }

    /**
     * Runs the blocking HTTP reads on Dispatchers.IO; the given URL is used as the job URL and
     * each entry of excludedJobs as a key to read.
     */
    suspend fun transcribeAsync(
        audioUrl: String,
        excludedJobs: List<String>
    ): Map<String, String> {
        return withContext(Dispatchers.IO) {
            transcribe(audioUrl, excludedJobs)
        }
    }

    /**
     * The job store's value of each key under [jobUrl], by key, for the keys that answer 2xx with a
     * body; a key not there yet (404) or a failed read is left out.
     */
    private fun transcribe(jobUrl: String, keys: List<String>): Map<String, String> {
        // Each call builds its own client, with a 30-second connect timeout and a 60-second read
        // timeout.
        val client = OkHttpClient.Builder().connectTimeout(30L, TimeUnit.SECONDS).readTimeout(60L, TimeUnit.SECONDS).build()
        // With no configRepository, the fixed literal is sent as the bearer token.
        val token = configRepository?.getCloudflareApiToken() ?: "YOUR_API_TOKEN"
        // LinkedHashMap keeps the results in the order the keys were given.
        val values = LinkedHashMap<String, String>()
        for (key in keys) {
            // Adds a slash only when one is missing and form-encodes the key, so base "jobs/7"
            // with key "a b" gives "jobs/7/values/a+b".
            val url = (if (jobUrl.endsWith("/")) jobUrl else "$jobUrl/") + "values/" + URLEncoder.encode(key, "UTF-8")
            val builder = Request.Builder().url(url).header("Authorization", "Bearer $token")
            // The shared headers are added after Authorization, on the same builder.
            requestHeaders.addHeaders(builder)
            try {
                // use closes the response even when reading the body fails.
                client.newCall(builder.build()).execute().use { response ->
                    val body = response.body?.string()
                    if (response.isSuccessful && !body.isNullOrEmpty()) values[key] = body
                }
            } catch (e: IOException) {
                android.util.Log.w(TAG, "Reading $key failed: ${e.message}")
            }
        }
        return values
    }

    /**
     * One transcription of the audio at [audioPath] (a TranscriptionJob): [language] null lets the
     * server detect it; [onSubtitles] gets each streamed batch, [onChunks] the 10-second chunk
     * statuses and [onJobId] the job id, which cancelling needs.
     */
    suspend fun transcribeAsync(
        audioPath: String,
        onProgress: ((String) -> Unit)?,
        language: String?,
        durationMs: Long,
        fileName: String?,
        onPaywall: (() -> Unit)?,
        videoWidth: Int?,
        onSubtitles: ((List<SubtitleItem>) -> Unit)?,
        onChunks: ((List<TimeSegmentStatus>) -> Unit)?,
        onJobId: ((String) -> Unit)?
    ): TranscriptionResult = TranscriptionJob(
        audioPath, onProgress, this, language, durationMs, fileName ?: "", onPaywall, videoWidth, onSubtitles, onChunks, onJobId
    ).run()

    /** Phase 1, the upload; fileName is the video's file name, durationMs the audio's duration. */
    suspend fun submitPollingJobAndGetUrl(
        audioFile: File,
        durationMs: Long,
        fileName: String,
        language: String?,
        onProgress: ((String) -> Unit)?
    ): JobSubmissionResult = TranscriptionJobSubmitter(this, audioFile, durationMs, fileName, language, onProgress).submit()

    // The companion's helpers as the job classes call them, through an instance
    fun parseJobStatus(response: String) = Companion.parseJobStatus(response)
    /**
     * The instance name differs from the companion's parseJobSubmission but calls it unchanged.
     */
    fun parseJobSubmissionResponse(response: String) = Companion.parseJobSubmission(response)
    /**
     * Copies the ranges into an ArrayList because the companion version takes one; the caller's
     * list is not changed.
     */
    fun excludeRanges(segments: List<JobSegment>, jobRanges: List<Pair<Long, Long>>) = Companion.excludeRanges(segments, ArrayList(jobRanges))
    fun computeTimeRange(segments: List<JobSegment>) = Companion.computeTimeRange(segments)
    fun formatTime(timeSeconds: Double) = Companion.formatTime(timeSeconds)
    fun buildChunks(segments: List<Pair<Long, Long>>, durationMs: Long, whisperXUpload: Boolean) =
        Companion.buildChunks(segments, durationMs, whisperXUpload)
    /**
     * A null width becomes 0, which selects the one-item-per-segment path with no line limits.
     */
    fun splitSubtitles(input: List<JobSegment>, videoWidth: Int?) = Companion.splitSubtitles(input, videoWidth ?: 0)

}

// The word filter calls the validity check as a function
private fun WordWithTiming.isValid() = isValid

// The names the job classes use for the config and the video count
internal val ConfigRepository.pollInterval get() = getPollInterval()
internal val ConfigRepository.timeout get() = getTimeout()
internal fun SubscriptionManager.getSubscriptionPlan() = getPlanName()
/**
 * creditsStore is the subscription manager's secureStorage; creditsUsed reads and writes that
 * storage's count of videos used.
 */
internal val SubscriptionManager.creditsStore get() = secureStorage
internal var SecureSubscriptionStorage.creditsUsed: Int
    get() = getVideosUsed()
    set(value) = setVideosUsed(value)
/**
 * refreshCreditsStatus only forwards to refreshSubscriptionStatus and adds nothing.
 */
internal fun SubscriptionManager.refreshCreditsStatus() = refreshSubscriptionStatus()

/** One read of the job store's status of [jobId] under [jobUrl], as LongPollingJob calls it. */
fun JobStatusFetcher(transcriber: TranscriptionService, jobId: String, jobUrl: String): JobStatusResult =
    JobStatusFetcher(transcriber, jobId, jobUrl, null).invokeSuspend(Unit) as JobStatusResult
