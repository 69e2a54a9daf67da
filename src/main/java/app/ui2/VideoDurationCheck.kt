/*
 * Decides whether a picked video may open in the editor. It reads the maximum duration in seconds
 * from the activity's config repository, fetches the video's duration through the activity's
 * duration checker and compares them. A duration at or under the limit starts VideoEditorActivity
 * with the URI as a string extra. A longer one shows the time dialog with both values, and a
 * failed fetch or any exception shows the processing-failed dialog with its message.
 */
package app.ui2

import android.content.Intent
import android.net.Uri
import android.util.Log
import dorvaren.app.MainActivity
import dorvaren.app.VideoEditorActivity

class VideoDurationCheck(val activity: MainActivity, val uri: Uri) {

    suspend fun run(){
        try {
            val countdownValue: Int = activity.configRepository.getMaxVideoDuration()
            val maxDurationSeconds: Int = countdownValue
            Log.d("MainActivity", "Max duration from config: $maxDurationSeconds seconds")
            val result = activity.videoDurationChecker.fetchMetadata(uri)
            if (result.isFailure) {
                io.sentry.android.core.SentryLogcatAdapter.w("MainActivity", "Could not determine video duration")
                val errorMessage = result.exceptionOrNull()?.message ?: "Unknown error"
                activity.showProcessingFailedDialog(errorMessage)
            } else {
                val durationSeconds = result.getOrThrow().toLong()
                Log.d("MainActivity", "Video duration: $durationSeconds seconds")

                // Equality passes, so a 60 s video against a 60 s limit opens the editor.
                if (durationSeconds <= maxDurationSeconds) {
                    Log.d("MainActivity", "Duration OK, proceeding to video editor")

                    val intent = Intent(activity, VideoEditorActivity::class.java)
                    intent.putExtra("video_uri", uri.toString())

                    activity.startActivity(intent)
                } else {
                    Log.d("MainActivity", "Duration exceeded, showing dialog")
                    activity.showTimeDialog(durationSeconds, maxDurationSeconds.toLong())
                }
            }
        } catch (e: Exception) {
            io.sentry.android.core.SentryLogcatAdapter.e("MainActivity", "Error checking video duration", e)
            activity.showProcessingFailedDialog(e.message ?: "Unexpected error occurred")
        }
    }

}
