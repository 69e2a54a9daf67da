/*
 * Slides the preview activity's overlay container in, holds it, then slides it out, with each
 * stage a Runnable that schedules the next. Step 0 animates in and ends by running step 1, step 1
 * posts step 2 on the container after 3000 ms, and every other step animates out to the right
 * while fading.
 */
package app.ui2

import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import dorvaren.app.ExportedVideoPreviewActivity

/**
 * Animator for overlay sliding in and out.
 */
class OverlayAnimator(
    private val activity: ExportedVideoPreviewActivity,
    private val step: Int
) : Runnable {

    override fun run() {
        when (step) {
            // The width is read when this runs, so the container must already be laid out; at zero
            // width it only fades in without sliding.
            0 -> {
                // At the start, slide in from the left and fade in
                activity.overlayContainer.translationX = -activity.overlayContainer.width.toFloat()
                activity.overlayContainer.alpha = 0f
                
                activity.overlayContainer.animate()
                    .translationX(0f)
                    .alpha(1f)
                    .setDuration(500)
                    .setInterpolator(DecelerateInterpolator())
                    .withEndAction(OverlayAnimator(activity, 1))
                    .start()
            }
            1 -> {
                // Slide out and fade out after 3 seconds
                activity.overlayContainer.postDelayed(OverlayAnimator(activity, 2), 3000)
            }
            else -> {
                activity.overlayContainer.animate()
                    .translationX(activity.overlayContainer.width.toFloat())
                    .alpha(0f)
                    .setDuration(500)
                    .setInterpolator(AccelerateInterpolator())
                    .start()
            }
        }

    }
}
