/*
 * Runs TranscriptionService end to end against a local Backend: an audio file is uploaded, results
 * arrive by server-sent events or by polling, and they come back as subtitles. Each test builds
 * the app's config, headers and subscription manager by hand. It then overwrites the live config
 * so that the service talks to the local server with the chosen retry, polling and line settings.
 * The callbacks passed to transcribeAsync fill the lists and flags below, and the shared check
 * reads them back for a complete 12-second run. Separate tests cover audio extraction, a stream
 * cut off midway, cancellation and translation.
 */
package app.ui2

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import app.headers.HeaderInterceptor
import app.export.VideoExporter
import app.headers.RequestHeaders
import backend.Backend
import dorvaren.app.SubtitleItem
import dorvaren.app.WordWithTiming
import dorvaren.app.config.ConfigManager
import dorvaren.app.config.ConfigRepository
import dorvaren.app.config.DeviceInfoProvider
import dorvaren.app.config.LocalConfig
import dorvaren.app.config.RemoteConfig
import java.io.File
import java.net.ServerSocket
import java.nio.ByteBuffer
import kotlin.concurrent.thread
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The transcription chain (upload, SSE or job-store polling, subtitles) against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class TranscriptionServiceTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val backend = Backend(Backend.DEFAULT_CONFIG)
    /**
     * Each graph() call sets this, and the headers' lambda reads it later, once it exists.
     */
    private lateinit var subscriptions: SubscriptionManager
    private val progress = mutableListOf<String>()
    private val streamed = mutableListOf<List<SubtitleItem>>()
    private val chunks = mutableListOf<List<TimeSegmentStatus>>()
    private var paywallShown = false
    /**
     * Completed by the service's job-id callback; the cancellation test waits on it to know the
     * job was submitted.
     */
    private val jobId = CompletableDeferred<String>()

    @After
    fun stop() = backend.stop()

    /** The graph's config, headers and subscription manager (AppServiceFactory ids 0-8), with the config [edit] gives. */
    @Suppress("UNCHECKED_CAST")
    private fun graph(edit: (RemoteConfig) -> RemoteConfig): Pair<ConfigRepository, RequestHeaders> {
        // The headers get a lambda instead of the manager itself, because the manager needs the
        // config, and the config is built on these headers.
        val headers = RequestHeaders(context) { subscriptions }
        val configManager = ConfigManager(context, DeviceInfoProvider(context), HeaderInterceptor(headers))
        val config = ConfigRepository(configManager)
        subscriptions = SubscriptionManager(context, config, ExportLimitResolver(config), RevenueCatManager(context, config), SecureSubscriptionStorage(context))
        // Reflection replaces the value of the private _currentConfig flow with the edited
        // defaults, so everything that reads the repository sees this config.
        val field = ConfigManager::class.java.getDeclaredField("_currentConfig").apply { isAccessible = true }
        (field.get(configManager) as MutableStateFlow<RemoteConfig>).value = edit(LocalConfig.defaults())
        return config to headers
    }

    /** The service as the editor builds it, with the given api and transcription settings. */
    private fun service(mode: String, baseUrl: String = backend.baseUrl().trimEnd('/'), alternativeUrl: String? = null,
                        retryAttempts: Int = 3, pollInterval: Double = 0.0): TranscriptionService {
        val (config, headers) = graph {
            // baseUrl arrives without a trailing slash. maxWordsPerLine = 3 is why each subtitle
            // holds three words, and xRequestResponse picks between sse and poll delivery.
            it.copy(
                api = it.api.copy(baseURL = baseUrl, alternativeUrl = alternativeUrl, retryAttempts = retryAttempts, pollInterval = pollInterval),
                transcription = it.transcription.copy(maxWordsPerLine = 3, xRequestResponse = mode, cloudflareApiToken = "token")
            )
        }
        return TranscriptionService(context, config, subscriptions, headers)
    }

    /** An m4a file with only its movie header: [seconds] long, no samples. */
    private fun audioFile(seconds: Int): File {
        // After the type, the fields follow the mvhd layout: version and flags, then the creation
        // and modification times, then a timescale of 1000 per second, then a duration of seconds
        // × 1000. The rest of the 108 bytes stays zero.
        val mvhd = ByteBuffer.allocate(108).putInt(108).put("mvhd".toByteArray()).putInt(0).putInt(0).putInt(0)
            .putInt(1000).putInt(seconds * 1000)
        // ftyp declares its own 16 bytes, and moov declares 116: its 8-byte header plus the
        // 108-byte mvhd.
        val bytes = ByteBuffer.allocate(16).putInt(16).put("ftypM4A ".toByteArray()).putInt(0).array() +
            ByteBuffer.allocate(8).putInt(116).put("moov".toByteArray()).array() + mvhd.array()
        return File.createTempFile("audio", ".m4a").apply { writeBytes(bytes); deleteOnExit() }
    }

    /**
     * Routes every callback of transcribeAsync into this class's fields and passes the duration as
     * seconds × 1000 ms.
     */
    private suspend fun TranscriptionService.transcribe(seconds: Int, language: String? = "en") = transcribeAsync(
        audioFile(seconds).path, { progress += it }, language, seconds * 1000L, "walk.mp4", { paywallShown = true }, 1080,
        { streamed += it }, { chunks += it }, { jobId.complete(it) }
    )

    /** 12 s of audio: one word each half second, three to a segment, in two 10-second parts. */
    private fun assertTwelveSecondsOfSubtitles(result: TranscriptionResult) {
        assertTrue(result.errorMessage, result.success)
        val subtitles = result.subtitles!!
        // Twenty-four words, one per half second over 12 s, at three to a subtitle, make 8
        // subtitles.
        assertEquals(8, subtitles.size)
        assertEquals("word1 word2 word3", subtitles[0].text)
        // word1 starts at 0 ms and word3 ends at 1400 ms, so the subtitle spans both.
        assertEquals(0L to 1400L, subtitles[0].startTimeMs to subtitles[0].endTimeMs)
        assertEquals(listOf(WordWithTiming("word1", 0, 400), WordWithTiming("word2", 500, 900), WordWithTiming("word3", 1000, 1400)),
            subtitles[0].karaokeWords)
        assertEquals("word22 word23 word24", subtitles.last().text)
        // The streamed batches taken together must equal the final list, with one batch for each
        // 10-second part.
        assertEquals(subtitles.map { it.text to it.startTimeMs }, streamed.flatten().map { it.text to it.startTimeMs })
        assertEquals(2, streamed.size)
        assertEquals(listOf(TimeSegmentStatus(0, 10000, true), TimeSegmentStatus(10000, 12000, true)), chunks.last())
        // A successful run counts exactly one video against the subscription.
        assertEquals(1, subscriptions.secureStorage.getVideosUsed())
        assertFalse(paywallShown)
    }

    @Test
    fun audioExtractionOfAFileWithoutMediaFailsWithAMessage() = runBlocking {
        val notAVideo = File.createTempFile("video", ".mp4").apply { writeText("not a video"); deleteOnExit() }
        // A text file has no track to extract, so extraction reports failure with a message
        // instead of throwing.
        val result = VideoExporter(context, 5).extractAudio(Uri.fromFile(notAVideo)) { progress += it }

        assertFalse(result.success)
        assertNull(result.audioFilePath)
        assertTrue(result.errorMessage, result.errorMessage!!.isNotEmpty())
    }

    @Test
    fun sseTranscriptionStreamsSubtitlesAsTheyArriveAndCountsOneVideo() = runBlocking {
        val result = service("sse").transcribe(12)

        assertTwelveSecondsOfSubtitles(result)
        assertEquals("job1", jobId.await())
        assertTrue(progress.containsAll(listOf("Preparing Video... 0%", "Preparing Video... 100%", "Analyzing Audio...", "Finalizing...")))
    }

    @Test
    fun pollingReadsTheJobStoreUntilTheBaseJobCompletes() = runBlocking {
        val result = service("poll").transcribe(12, language = null)

        assertTwelveSecondsOfSubtitles(result)
        // Before any part arrives the chunks show as pending
        assertEquals(listOf(TimeSegmentStatus(0, 10000, false), TimeSegmentStatus(10000, 12000, false)), chunks.first())
        // Polling reports how many responses it has processed, and the two parts give two.
        assertTrue(progress.contains("Processing transcription results...\n2 responses processed"))
    }

    @Test
    fun paywallReplyOpensThePaywallInsteadOfWaitingForResults() = runBlocking {
        // Makes the Backend answer the next request with a paywall reply.
        backend.setNextAction("paywall")
        val result = service("sse").transcribe(12)

        assertFalse(result.success)
        assertTrue(result.paywallRequired)
        assertTrue(paywallShown)
        assertTrue(streamed.isEmpty())
        assertEquals(0, subscriptions.secureStorage.getVideosUsed())
    }

    @Test
    fun uploadAlternatesToTheAlternativeUrlAndFailsAfterTheLastAttempt() = runBlocking {
        // Binding port 0 and closing the socket straight away leaves a local port with nothing
        // listening on it, so connections to deadUrl fail.
        val deadUrl = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}" }
        // With an alternative URL, the retries switch to it after the dead base URL fails, and the
        // run completes normally.
        assertTwelveSecondsOfSubtitles(service("sse", baseUrl = deadUrl, alternativeUrl = backend.baseUrl().trimEnd('/')).transcribe(12))

        // Without an alternative, both attempts hit the dead URL, and the error message names the
        // attempt count.
        val failed = service("sse", baseUrl = deadUrl, retryAttempts = 2).transcribe(12)
        assertFalse(failed.success)
        assertTrue(failed.errorMessage, failed.errorMessage!!.startsWith("Job submission failed after 2 attempts: "))
    }

    @Test
    fun anSseStreamCutOffMidwayIsAFailureNotThePartThatArrived() = runBlocking {
        // One event of a body declared 1000 bytes long, then the connection drops
        val server = ServerSocket(0)
        // The thread serves one connection. It reads request lines up to the blank line that ends
        // the headers, then writes a 200 whose Content-Length promises 1000 bytes but carries only
        // one event. The socket closes when use ends.
        thread {
            server.accept().use { socket ->
                val request = socket.getInputStream().bufferedReader()
                while (request.readLine().isNotEmpty()) continue
                socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: text/event-stream\r\nContent-Length: 1000\r\n\r\n" +
                    "data: {\"status\":\"processing\",\"segments\":[{\"sentence\":\"word1\",\"start\":0.0,\"end\":0.4}]}\n\n").toByteArray())
            }
        }
        // TranscriptionStreamJob runs directly against the raw server, with a service built for
        // sse.
        val result = TranscriptionStreamJob(0, { streamed += it }, 1080, "job1", "http://127.0.0.1:${server.localPort}", service("sse"), null, null).run(this)
        server.close()

        // The event that did arrive is still passed to the callback, but the result is a failure.
        assertEquals(listOf("word1"), streamed.flatten().map { it.text })
        assertFalse(result.success)
        assertTrue(result.errorMessage, result.errorMessage!!.startsWith("SSE streaming error: "))
    }

    @Test
    fun cancellingWhilePollingEndsTheJobWithoutCountingIt() = runBlocking {
        // A 1.0 poll interval leaves the job waiting between polls, which is when it gets
        // cancelled.
        val service = service("poll", pollInterval = 1.0)
        var result: TranscriptionResult? = null
        val job = launch { result = service.transcribe(12) }
        // Waiting for the job id ensures the job was submitted before it is cancelled.
        jobId.await()
        job.cancel()
        job.join()

        // transcribe still returns a result carrying the cancellation message, rather than leaving
        // result null.
        assertEquals("Transcription cancelled", result!!.errorMessage)
        assertNull(result!!.subtitles)
        assertEquals(0, subscriptions.secureStorage.getVideosUsed())
    }

    @Test
    fun translationSendsThePrimaryWordsAndReturnsASecondTrackWithTheSameTimings() = runBlocking {
        fun api(endpoint: String?): TranslationApi {
            val (config, headers) = graph { it.copy(transcription = it.transcription.copy(translationEndpoint = endpoint)) }
            return TranslationApi(config, headers)
        }
        val items = listOf(
            SubtitleItem(id = "a", text = "hello big  world", startTimeMs = 0, endTimeMs = 1500),
            SubtitleItem(id = "b", text = "again", startTimeMs = 1500, endTimeMs = 2000)
        )

        val translated = api(backend.baseUrl() + "translate").translate(items, "fr")
        assertEquals(listOf("secondary_a", "secondary_b"), translated.map { it.id })
        // The double space in "hello big  world" yields no empty word, so each of the three words
        // comes back prefixed with "fr:".
        assertEquals(listOf("fr:hello fr:big fr:world", "fr:again"), translated.map { it.text })
        // The translations keep the primary items' timings, sit on track 1, and take the ids
        // secondary_ plus the original id.
        assertEquals(listOf(0L to 1500L, 1500L to 2000L), translated.map { it.startTimeMs to it.endTimeMs })
        assertEquals(listOf(1, 1), translated.map { it.track })

        val failure = runCatching { api(backend.baseUrl() + "no-such-endpoint").translate(items, "fr") }.exceptionOrNull()
        assertTrue(failure?.message, failure!!.message!!.startsWith("Translation failed: 404"))
        // A null endpoint fails with its own message rather than an HTTP status.
        assertEquals("Translation endpoint not configured", runCatching { api(null).translate(items, "fr") }.exceptionOrNull()?.message)
    }
}
