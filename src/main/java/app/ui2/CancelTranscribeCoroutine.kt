/*
 * POSTs the job id as a multipart form field to the backend's cancel_transcribe endpoint; the
 * wrapper class's run() makes that call.
 */
package app.ui2

import dorvaren.app.VideoEditorActivity
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request

private fun VideoEditorActivity.cancelTranscribe(jobId: String) {
    try {
        // Trimming trailing slashes keeps exactly one slash before cancel_transcribe when the base
        // URL ends in "/".
        val base = configRepository.getBaseUrl().trimEnd('/')
        val url = "$base/cancel_transcribe"
        val formBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("job_id", jobId)
            .build()

        val request = Request.Builder()
            .let {
                it.url(url)
                it.method("POST", formBody)
                it.build()
            }

        // Runs synchronously on the calling thread; use closes the response, and every failure is
        // dropped without being reported.
        OkHttpClient().newCall(request).execute()
            .use { }
    } catch (ignored: Exception) {
    }
}

/** Tells the backend to stop the transcription job [jobId] (ExitConfirmListener, leaving the editor). */
class CancelTranscribeCoroutine(private val activity: VideoEditorActivity, private val jobId: String) {
    fun run() = activity.cancelTranscribe(jobId)
}
