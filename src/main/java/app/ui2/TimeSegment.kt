/*
 * Holds a millisecond start and end with a list of subtitles.
 */
package app.ui2

import dorvaren.app.SubtitleItem

data class TimeSegment(
    val startTimeMs: Long,
    val endTimeMs: Long,
    val activeSubtitles: List<SubtitleItem>,
)
