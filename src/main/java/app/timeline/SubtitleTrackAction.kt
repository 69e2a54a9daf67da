/*
 * A function object that holds a subtitle list and passes it to whichever timeline it is invoked
 * with.
 */
package app.timeline

import dorvaren.app.SubtitleItem
import dorvaren.app.TimelineView

/** The timeline update VideoEditorCallback hands to `timelineView?.let`: it shows [items] on the timeline. */
class SubtitleTrackAction(private val kind: Int, private val items: List<SubtitleItem>) : (TimelineView) -> Unit {
    override fun invoke(timeline: TimelineView) = timeline.setSubtitleItems(items)
}
