package app.ui2

import app.headers.RequestHeaders
import com.google.gson.Gson
import dorvaren.app.config.ConfigRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Headers.Companion.toHeaders
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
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

                // A response of any status returns its body as success, and a missing body gives
                // "". use closes the response.
                httpClient.newCall(request).execute().use { response ->
                    response.body?.string().orEmpty()
                }
            }
        }

    }

}
