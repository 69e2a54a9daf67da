package app.ui2

import android.view.View
import androidx.media3.common.Player
import dorvaren.app.R
import dorvaren.app.VideoEditorActivity

/**
 * caseIndex picks the action: 0 and 2 start playback, 1 ends seeking, 3 hides the spinner, and any
 * other value goes to refreshEditor.
 */
class VideoEditorRunnable(
    val editor: VideoEditorActivity,
    val caseIndex: Int,
) : Runnable {

    override fun run() {
        when (caseIndex) {
            0 -> {
                // Start playback only once the player is ready or buffering, otherwise retry later
                if (editor.player?.playbackState != Player.STATE_READY &&
                    editor.player?.playbackState != Player.STATE_BUFFERING
                ) {
                    // The follow-up is case 2, which plays without checking state again, so
                    // playback starts after 100 ms even if still not ready.
                    editor.handler.postDelayed(VideoEditorRunnable(editor, 2), 100L)
                    return
                }
                editor.player?.play()
                FontAwesomeIcons.setIcon(editor.playFab!!, "pause")
                editor.refreshEditor()
                return
            }
            1 -> {
                editor.isUserSeeking = false
                return
            }
            2 -> {
                editor.player?.play()
                FontAwesomeIcons.setIcon(editor.playFab!!, "pause")
                editor.refreshEditor()
                return
            }
            3 -> {
                editor.findViewById<View>(R.id.loadingSpinner)?.let { v ->
                    v.visibility = View.GONE
                }
                editor.refreshEditor()
                return
            }
            else -> editor.refreshEditor()
        }
    }
}
