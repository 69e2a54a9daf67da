/*
 * Bridges Media3 player events into VideoEditorActivity state. When playback reaches READY it
 * caches the player's duration on the activity. Every video size change stores the width and
 * height there, hands them to the text overlay view for a redraw, and passes them to the templates
 * fragment when one exists. Errors, state changes and play/pause toggles are otherwise only
 * logged.
 */
package app.ui2

import android.util.Log
import android.util.Size
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import dorvaren.app.R
import dorvaren.app.TextOverlayView
import dorvaren.app.VideoEditorActivity

class VideoEditorPlayerListener(
    private val activity: VideoEditorActivity
) : Player.Listener {
    
    override fun onPlayerError(error: PlaybackException) {
        io.sentry.android.core.SentryLogcatAdapter.e("ExoPlayer", "Player error: ${error.message}")
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        val stateString = when (playbackState) {
            Player.STATE_IDLE -> "IDLE"
            Player.STATE_BUFFERING -> "BUFFERING"
            Player.STATE_READY -> "READY"
            Player.STATE_ENDED -> "ENDED"
            else -> "UNKNOWN"
        }
        Log.d("ExoPlayer", "Playback state changed to: $stateString")

        if (playbackState == Player.STATE_READY) {
            // Read again on every transition to READY; if the activity has no player, 0 is cached
            // instead.
            activity.cachedDuration = activity.player?.duration ?: 0L
            Log.d("VideoEditor", "Video duration cached: ${activity.cachedDuration}ms")
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        Log.d("ExoPlayer", "Is playing changed to: $isPlaying")
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        super.onVideoSizeChanged(videoSize)
        activity.videoDimensions = videoSize.width to videoSize.height
        Log.d("VideoEditor", "Video dimensions cached: ${videoSize.width}x${videoSize.height}")
        // The overlay is looked up on each size change; invalidate() makes it redraw against the
        // new size.
        activity.findViewById<TextOverlayView>(R.id.textOverlayView).apply {
            this.videoSize = Size(videoSize.width, videoSize.height)
            invalidate()
        }
        activity.videoDimensions?.let { dimensions ->
            activity.templatesFragment?.setVideoDimensions(dimensions)
            Log.d("VideoEditor", "Updated templates fragment with video dimensions: ${dimensions.first}x${dimensions.second}")
        }
    }
}
