/*
 * Drives one track's fade on the timeline: each animation frame stores the current float alpha for
 * trackIndex and redraws the view.
 */
package app.ui2

import android.animation.ValueAnimator
import dorvaren.app.TimelineView

internal class TimelineAnimatorListener(
    private val timeline: TimelineView,
    private val trackIndex: Int
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) = with(timeline) {
        trackAlphas.put(trackIndex, animation.animatedValue as Float)
        invalidate()
        Unit
    }
}
