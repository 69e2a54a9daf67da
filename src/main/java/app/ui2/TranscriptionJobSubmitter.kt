/*
 * Uploads an audio file as a multipart form to a transcription endpoint and returns a
 * JobSubmissionResult for the created job or the failure. The form is built once from the file,
 * config and subscription data, then posted to the base URL and an optional alternative URL in
 * turn, up to the configured number of attempts with a growing pause between them. Upload progress
 * and phase messages go to onProgress. Errors are not thrown to the caller; they come back as an
 * unsuccessful result.
 */
package app.ui2

import android.content.Context
import android.util.Log
import app.headers.RequestHeaders
import app.network.ProgressRequestBody
import app.network.UploadProgressListener
import io.sentry.Sentry
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import dorvaren.app.config.ConfigRepository
import kotlinx.coroutines.delay
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

internal class TranscriptionJobSubmitter(
    private val service: TranscriptionService,
    private val audioFile: File,
    private val durationMs: Long,
    private val fileName: String?,
    private val language: String?,
    private val onProgress: ((String) -> Unit)?
) {

    internal suspend fun submit(): JobSubmissionResult {
        val TAG: String = "TranscriptionService"
        try {
            Log.d(TAG, "Submitting transcription job...")
            val config = service.configRepository as ConfigRepository
            val auth = service.subscriptionManager as SubscriptionManager
            // One timeout value from config applies to connecting, reading and writing alike.
            val client = OkHttpClient.Builder()
                .connectTimeout(config.getTimeoutSeconds().toLong(), TimeUnit.SECONDS)
                .readTimeout(config.getTimeoutSeconds().toLong(), TimeUnit.SECONDS)
                .writeTimeout(config.getTimeoutSeconds().toLong(), TimeUnit.SECONDS)
                .build()
            val form = MultipartBody.Builder()
            form.setType(MultipartBody.FORM)
            // The file body is wrapped together with an UploadProgressListener built from
            // onProgress, so the upload itself can feed progress to the caller.
            val requestBody = ProgressRequestBody(
                audioFile.asRequestBody("audio/mp4".toMediaType()),
                UploadProgressListener(onProgress)
            )
            form.addFormDataPart("file", audioFile.name, requestBody)
            form.addFormDataPart("max_words_per_line", config.getMaxWordsPerLine().toString())
            // Milliseconds are sent as fractional seconds, so 1500 becomes "1.5" and 60000 becomes
            // "60.0".
            form.addFormDataPart("file_duration", (durationMs / 1000.0).toString())
            form.addFormDataPart("platform", "android")

            // If the package lookup fails or has no version name, the field is still sent, as
            // "unknown".
            var appVersion = "unknown"
            val context = service.context as Context
            try {
                val versionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName
                if (versionName != null) {
                    appVersion = versionName
                }
            } catch (ex: Exception) {
                Log.e(TAG, "Error getting app version", ex)
                Sentry.captureException(ex)
            }
            form.addFormDataPart("app_version", appVersion)

            // A failed lookup is logged and reported but does not stop the upload; a null id is
            // sent as "Unknown".
            val userId: String? = try {
                auth.getUserId()
            } catch (ex: Exception) {
                Log.e(TAG, "Error getting user ID", ex)
                Sentry.captureException(ex)
                null
            }
            form.addFormDataPart("revenuecat_user_id", userId ?: "Unknown")

            val subscriptionPlan: String? = try {
                auth.getSubscriptionPlan()
            } catch (ex: Exception) {
                Log.e(TAG, "Error getting subscription plan", ex)
                Sentry.captureException(ex)
                null
            }
            // Unlike the user id, a missing plan leaves the field out entirely, as do an empty
            // file name and a null language.
            if (subscriptionPlan != null) {
                form.addFormDataPart("subscription_plan", subscriptionPlan)
            }
            if (fileName != null && fileName.length > 0) {
                form.addFormDataPart("original_filename", fileName)
            }
            if (language != null) {
                form.addFormDataPart("primary_lang", language)
            }
            // The body is built once, and the same instance is posted on every attempt.
            val body = form.build()

            Log.d(TAG, "Sending transcription job submission request...")
            val baseUrl = config.getBaseUrl()
            val altUrl = config.getAlternativeUrl()
            Log.d(TAG, "Base URL: $baseUrl")
            if (altUrl != null) Log.d(TAG, "Alternative URL available: $altUrl")
            else Log.d(TAG, "No alternative URL configured - will retry with base URL only")
            // The list holds one or two entries, and its order decides which server each attempt
            // uses.
            val urlsToTry = if (altUrl != null) {
                listOf(baseUrl, altUrl)
            } else {
                listOf(baseUrl)
            }

            var lastError: Exception? = null
            val maxAttempts = config.getMaxRetryAttempts()
            // With maxAttempts of 3 and an alternative URL, attempts go to base, alternative,
            // base. If maxAttempts is below 1 no request is made, and the failure result carries a
            // null message.
            for (attempt in 1..maxAttempts) {
                try {
                    // Alternate between the configured servers on each attempt
                    val urlIndex = if (urlsToTry.size == 1) 0 else (attempt - 1) % urlsToTry.size
                    val url = urlsToTry[urlIndex] + "/transcribe"
                    Log.d(TAG, "Job submission attempt $attempt of ${config.getMaxRetryAttempts()}")
                    Log.d(TAG, "Final URL: $url")
                    val builder = Request.Builder()
                    builder.url(url)
                    builder.post(body)
                    builder.header("accept", "application/json")
                    val responseHeader = config.getRequestResponseHeader()
                    // The header is added only when config returns a non-empty value.
                    if (!responseHeader.isNullOrEmpty()) {
                        builder.header("x-request-response", responseHeader)
                        Log.d(TAG, "Added x-request-response header: $responseHeader")
                    }
                    (service.requestHeaders as RequestHeaders).addHeaders(builder)
                    val request = builder.build()
                    if (onProgress != null) {
                        try {
                            onProgress.invoke("Preparing Video... 0%")
                        } catch (ex: Exception) {
                            // Progress callback failures must not abort the upload
                        }
                    }
                    // execute is a blocking call, so the coroutine's thread waits for the whole
                    // upload and response.
                    val response = client.newCall(request).execute()
                    // use closes the response on success and on every throw, and each throw here
                    // lands in the catch below and counts as a failed attempt.
                    response.use {
                        if (!response.isSuccessful) {
                            val message = "HTTP ${response.code}: ${response.message}"
                            Log.e(TAG, message)
                            throw IOException(message)
                        }
                        val responseBody = response.body
                        val responseString = if (responseBody != null) {
                            responseBody.string()
                        } else {
                            null
                        }
                        if (responseString == null) {
                            throw IOException("Empty response body from transcription service")
                        }
                        Log.d(TAG, "Job submission response: $responseString")
                        // A body that cannot be parsed is treated like a network error and
                        // retried.
                        val jobResponse = service.parseJobSubmissionResponse(responseString)
                            ?: throw IOException("Failed to parse job submission response")
                        Log.d(TAG, "Job submission successful using URL: $url")
                        if (onProgress != null) {
                            try {
                                onProgress.invoke("Analyzing Audio...")
                            } catch (ex: Exception) {
                                // Progress callback failures must not abort the job
                            }
                        }
                        // The result records the server root that worked, without the /transcribe
                        // suffix.
                        return JobSubmissionResult(
                            true,
                            jobResponse.jobId,
                            jobResponse.jobUrl,
                            urlsToTry[urlIndex],
                            jobResponse.clientNextAction
                        )
                    }
                } catch (ex: Exception) {
                    lastError = ex
                    Log.w(TAG, "Job submission attempt $attempt failed: ${ex.message}")
                    if (attempt < config.getMaxRetryAttempts()) {
                        // The pause grows by one second per attempt and is capped at ten seconds:
                        // attempt 2 waits 2000ms and attempt 15 waits 10000ms. No pause follows
                        // the last attempt.
                        val delayTime = (attempt * 1000L).coerceAtMost(10000L)
                        Log.d(TAG, "Waiting ${delayTime}ms before next attempt...")
                        delay(delayTime)
                    }
                }
            }
            Log.e(TAG, "All job submission attempts failed", lastError)
            // Failures from individual attempts are only logged, not sent to Sentry.
            return JobSubmissionResult(
                false,
                error = "Job submission failed after ${config.getMaxRetryAttempts()} attempts: ${lastError?.message}"
            )
        } catch (ex: Exception) {
            // This outer catch covers setup before the retry loop, such as a failed cast of the
            // service's dependencies or a config lookup, and those errors are reported to Sentry.
            Log.e(TAG, "Job submission error", ex)
            Sentry.captureException(ex)
            return JobSubmissionResult(
                false,
                error = "Job submission error: ${ex.message}"
            )
        }
    }
}
