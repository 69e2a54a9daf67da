/*
 * Listens to a media3 player for the exported-video preview. It logs each playback state change
 * and turns playback errors into a message that the activity shows.
 */
package app.ui2

import android.util.Log
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import io.sentry.android.core.SentryLogcatAdapter
import dorvaren.app.ExportedVideoPreviewActivity

/**
 * Player listener for the exported video preview.
 *
 * Logs playback state changes and reports playback errors to the activity.
 */
class ExportedVideoPreviewListener(private val activity: ExportedVideoPreviewActivity) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        // Every state is logged here first, and values outside the four named constants get only
        // this line.
        Log.d("ExportedVideoPreview", "Playback state changed: $playbackState")
        when (playbackState) {
            Player.STATE_IDLE -> Log.d("ExportedVideoPreview", "Player idle")
            Player.STATE_BUFFERING -> Log.d("ExportedVideoPreview", "Player buffering")
            Player.STATE_READY -> Log.d("ExportedVideoPreview", "Player ready")
            Player.STATE_ENDED -> Log.d("ExportedVideoPreview", "Player ended")
        }
    }

    /**
     * A null error message or cause appears as the text null, both in the logs and in the message
     * shown to the user.
     */
    override fun onPlayerError(error: PlaybackException) {
        SentryLogcatAdapter.e(
            "ExportedVideoPreview",
            "Player error: ${error.message}",
        )
        SentryLogcatAdapter.e(
            "ExportedVideoPreview",
            "Error cause: ${error.cause}",
        )
        activity.showMessage("Video playback error: ${error.message}")
    }
}
