/*
 * When the animation ends, sets the track's alpha to fadeValue and redraws, so a cancelled or
 * finished fade still leaves exactly that value.
 */
package app.ui2

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import dorvaren.app.TimelineView

internal class TimelineFadeListener(
    private val timeline: TimelineView,
    private val trackIndex: Int,
    private val fadeValue: Float
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) = with(timeline) {
        trackAlphas.put(trackIndex, fadeValue)
        invalidate()
        Unit
    }
}
