/*
 * Reacts only to the player's first-rendered-video-frame event. It fades the player in over 120 ms
 * and scales the card to full size over 320 ms with a decelerating curve. It returns true only for
 * that event and false for all others.
 */
package app.ui2

import android.media.MediaPlayer
import android.view.animation.DecelerateInterpolator
import dorvaren.app.WelcomeActivity

internal class VideoInfoListener(
    private val activity: WelcomeActivity
) : MediaPlayer.OnInfoListener {
    override fun onInfo(player: MediaPlayer, what: Int, extra: Int): Boolean {
        if (what != MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) return false

        activity.videoPlayer.animate().alpha(1f).setDuration(120L).start()
        activity.videoCard.animate().scaleX(1f).scaleY(1f).setDuration(320L)
            .setInterpolator(DecelerateInterpolator(2f)).start()
        return true
    }
}
