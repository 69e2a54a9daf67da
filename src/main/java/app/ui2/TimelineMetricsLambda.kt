/*
 * Computes timeline sizes and one track color on demand, chosen by kind. Kinds 0, 3, 4 and 5 are
 * fixed sizes scaled by screen density; for example, 24 at density 2 gives 48 px. Kind 1 blends
 * the theme's colorOnSurfaceVariant 15% toward white.
 */
package app.ui2

import android.graphics.Color
import dorvaren.app.TimelineView
import dorvaren.app.R
import com.google.android.material.animation.ArgbEvaluatorCompat

/**
 * Lazily evaluated timeline dimensions and track color, selected by [kind].
 */
class TimelineMetricsLambda(
    private val timeline: TimelineView,
    private val kind: Int,
) : () -> Any {
    override fun invoke(): Any = when (kind) {
        0 -> 8f * timeline.resources.displayMetrics.density
        1 -> ArgbEvaluatorCompat.getInstance().evaluate(
            0.15f,
            timeline.resolveThemeColor(R.attr.colorOnSurfaceVariant),
            Color.WHITE
        )
        // This is half the switch track height minus 2 scaled by density. For example, a 40 px
        // track at density 2 gives 20 - 4 = 16.
        2 -> TimelineView.switchTrackHeightOf(timeline) / 2f - 2f * timeline.resources.displayMetrics.density
        3 -> 24f * timeline.resources.displayMetrics.density
        4 -> 44f * timeline.resources.displayMetrics.density
        5 -> 8f * timeline.resources.displayMetrics.density
        else -> TimelineView.togglePaddingStartOf(timeline) + TimelineView.switchTrackWidthOf(timeline)
    }
}
