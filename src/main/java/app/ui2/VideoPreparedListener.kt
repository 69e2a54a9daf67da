/*
 * Starts the welcome screen's looping, muted background video once its MediaPlayer is prepared. It
 * first resizes the video card's height to match the video's aspect ratio at the card's current
 * width, then attaches an info listener. The resize is skipped when any dimension is zero, for
 * example before the card has been laid out.
 */
package app.ui2

import android.media.MediaPlayer
import android.util.Log
import dorvaren.app.WelcomeActivity

class VideoPreparedListener(val activity: WelcomeActivity) : MediaPlayer.OnPreparedListener {
    override fun onPrepared(mediaPlayer: MediaPlayer) {
        Log.d("WelcomeActivity", "Video prepared, starting playback")
        mediaPlayer.isLooping = true
        mediaPlayer.setVolume(0f, 0f)

        val mediaWidth = mediaPlayer.videoWidth
        val mediaHeight = mediaPlayer.videoHeight
        val containerWidth = activity.videoCard.width

        if (mediaWidth > 0 && mediaHeight > 0 && containerWidth > 0) {
            // Card height that keeps the video's aspect ratio at the card's width
            val targetHeight = (containerWidth.toFloat() * mediaHeight / mediaWidth).toInt()

            val params = activity.videoCard.layoutParams
            // A 1080-wide card with a 1920x1080 video gives 607, truncated from 607.5. A layout
            // pass is requested only when the height actually changes.
            if (params.height != targetHeight) {
                params.height = targetHeight
                activity.videoCard.layoutParams = params
                activity.videoCard.requestLayout()
            }
            activity.videoPlayer.scaleX = 1f
            activity.videoPlayer.scaleY = 1f
        }

        try {
            val infoListener = VideoInfoListener(activity)
            mediaPlayer.setOnInfoListener(infoListener)
        } catch (e: Exception) {
        }

        activity.videoPlayer.start()
    }
}
