package app.ui2

import android.graphics.PointF
import app.headers.RequestHeaders
import com.google.gson.Gson
import dorvaren.app.SubtitleItem
import dorvaren.app.config.ConfigRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Headers.Companion.toHeaders
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.util.concurrent.TimeUnit

class TranslationApi(
    val configRepository: ConfigRepository,
    val headerProvider: RequestHeaders
){
    /**
     * The timeouts are read once, when this object is built, so later config changes do not reach
     * this client.
     */
    val httpClient = OkHttpClient.Builder()
        .connectTimeout(configRepository.getTimeout().toLong(), TimeUnit.SECONDS)
        .readTimeout(configRepository.getTimeout().toLong(), TimeUnit.SECONDS)
        .writeTimeout(configRepository.getTimeout().toLong(), TimeUnit.SECONDS)
        .build()
    val gson = Gson()

    @JvmName("requestTranslation") // the name RequestTranslationContinuation calls
    suspend fun requestTranslation(
        texts: ArrayList<String>,
        languageCode: String
    , videoDescription: String): Result<String> {
        // execute() blocks, so the call runs on the IO dispatcher, and runCatching turns thrown
        // errors into a failed Result.
        return withContext(Dispatchers.IO) {
            runCatching {
                val url: String = configRepository.currentConfig.value.transcription.translationEndpoint!!

                // Each id is the text's position in the list, so ["a", "b"] becomes ids 0 and 1.
                val segments = texts.mapIndexed { index, text ->
                    mapOf("id" to index, "text" to text)
                }
                val jsonBody = gson.toJson(mapOf(
                    "segments" to segments,
                    "language_code" to languageCode,
                    "videoDescription" to videoDescription))

                val request = Request.Builder()
                    .url(url)
                    .headers(headerProvider.buildHeaders().toHeaders())
                    .post(jsonBody.toRequestBody("application/json".toMediaType()))
                    .build()

                // A 2xx response returns its body as success, and a missing body gives
                // "". use closes the response.
                // Any other status is a failure carrying code and status text.
                httpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("Translation failed: ${response.code} ${response.message}")
                    response.body?.string().orEmpty()
                }
            }
        }

    }

    /** The word-list request (TranslateCoroutine): one translated word back for each word sent. */
    suspend fun requestTranslation(words: List<String>, targetLanguage: String, endpoint: String): Result<List<String>> =
        withContext(Dispatchers.IO) { TranslateCoroutine(words, targetLanguage, this@TranslationApi, endpoint).run() }

    /**
     * The editor's Translate action: the words of [subtitles] (the primary track) go to the
     * configured endpoint, and the words that come back make the second track, sliced per subtitle
     * as TranslateSubtitlesTask does, with the same timings. Throws when no endpoint is configured
     * or the request fails.
     */
    suspend fun translate(subtitles: List<SubtitleItem>, language: String): List<SubtitleItem> {
        val endpoint = configRepository.getTranslationApiUrl() ?: throw IOException("Translation endpoint not configured")
        val wordsOf = subtitles.map { subtitle -> subtitle.text.split("\\s+".toRegex()).filter { it.isNotBlank() } }
        val translatedWords = requestTranslation(words = wordsOf.flatten(), targetLanguage = language, endpoint = endpoint).getOrThrow()
        var wordIndex = 0
        return subtitles.mapIndexed { index, subtitle ->
            // The last subtitle takes the words that remain
            val endIndex = if (index == subtitles.size - 1) translatedWords.size else wordIndex + wordsOf[index].size
            val translatedText = translatedWords.subList(wordIndex, endIndex).joinToString(" ")
            wordIndex = endIndex
            subtitle.copy(
                id = "secondary_${subtitle.id}", text = translatedText, style = subtitle.style.copy(text = translatedText),
                position = PointF(0.5f, 0.3f), highlightColor = 1, track = 1
            )
        }
    }
}
