/*
 * Sends a batch of texts to a translation endpoint and wraps the outcome in a Result. The request
 * is JSON serialized with the service's Gson, posted with JSON headers, an optional
 * x-request-response header and the provider's extra headers. The response must be a JSON array of
 * strings. Any error status, missing body or exception becomes a failure instead of being thrown.
 */
package app.ui2

import android.util.Log
import io.sentry.android.core.SentryLogcatAdapter
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException

internal class TranslateCoroutine(
    private val texts: List<String>,
    private val lang: String,
    private val service: app.ui2.TranslationApi,
    private val url: String
) {
    suspend fun run(): Result<List<String>> = try {
        val request = TranslationRequest(
            text = texts,
            lang = lang
        )
        val json = service.gson.toJson(request)
        val builder = Request.Builder()
            .url(url)
            .method("POST", json.toRequestBody("application/json".toMediaType()))
            .header("Content-Type", "application/json")
            .header("accept", "application/json")

        val headerValue = service.configRepository.headerText
        // The header is added only when headerText is neither null nor empty.
        if (!headerValue.isNullOrEmpty()) {
            builder.header("x-request-response", headerValue)
            android.util.Log.d("TranslationService", "Added x-request-response header: $headerValue")
        }
        service.headerProvider.addHeaders(builder)

        val httpRequest = builder.build()
        android.util.Log.d("TranslationService", "Sending translation request: $json")

        // execute() blocks the current thread. This function does not switch dispatchers, so the
        // caller decides which thread it runs on.
        val response = service.httpClient.newCall(httpRequest).execute()
        response.use { resp ->
            if (resp.isSuccessful) {
                val body = resp.body?.string()
                android.util.Log.d("TranslationService", "Translation response: $body")
                if (body != null) {
                    // An empty body makes Gson return null, so toList throws and the outer catch
                    // returns that as a failure.
                    val result = service.gson.fromJson(body, Array<String>::class.java).toList()
                    Result.success(result)
                } else {
                    Result.failure(java.io.IOException("Empty response body"))
                }
            } else {
                // A 404 with message "Not Found" yields an IOException reading "Translation
                // failed: 404 Not Found".
                val code = resp.code
                SentryLogcatAdapter.e("TranslationService", "Translation failed with code: $code")
                Result.failure(java.io.IOException("Translation failed: $code ${resp.message}"))
            }
        }
    } catch (e: Exception) {
        SentryLogcatAdapter.e("TranslationService", "Translation error", e)
        Result.failure(e)
    }
}
