/*
 * Keeps the editor screen in step with the media player. A change in playing state swaps the
 * play/pause icon and shows or hides the controls. A ready state pushes the clip duration into the
 * timeline and the time label, and may open the language picker once. An ended state seeks back to
 * zero and plays again, so the clip loops.
 */
package app.ui2

import android.util.Log
import android.widget.TextView
import androidx.media3.common.Player
import dorvaren.app.TimelineView
import dorvaren.app.R
import dorvaren.app.TextOverlayView
import dorvaren.app.VideoEditorActivity

class PlayerStateListener(
    val activity: VideoEditorActivity,
    val timeView: TextView,
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        val iconName = if (isPlaying) "pause" else "play"
        // playFab!! throws if the button is not set when playback state changes.
        FontAwesomeIcons.setIcon(activity.playFab!!, iconName)
        if (isPlaying) activity.showControls() else activity.hideControls()
    }

    override fun onPlaybackStateChanged(state: Int) {
        when (state) {
            Player.STATE_READY -> {
                // A missing player gives a duration of 0, so the timeline and the label then show
                // zero.
                val dur = activity.player?.duration ?: 0L
                val timelineUpdate: (TimelineView) -> Unit = { it.duration = dur }
                activity.timelineView?.let { timelineUpdate.invoke(it) }
                timeView.text = VideoEditorActivity.formatTime(dur)
                // The picker opens only when no prompt has been shown, no subtitle is pending and
                // the overlay holds no subtitles; hasPrompted is set only when it opens.
                if (!activity.hasPrompted && activity.pendingSubtitle == null) {
                    val overlay = activity.findViewById<TextOverlayView>(R.id.textOverlayView)
                    if (overlay.subtitleItems.isEmpty()) {
                        activity.showLanguagePicker()
                        activity.hasPrompted = true
                    }
                }
            }
            Player.STATE_ENDED -> {
                Log.d("ExoPlayer", "Video ended, restarting from beginning")
                activity.player?.seekTo(0L)
                activity.player?.play()
            }
            else -> {}
        }
    }
}
