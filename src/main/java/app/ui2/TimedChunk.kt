/*
 * Holds a piece of text with its start and end in ms and its word timings.
 */
package app.ui2

import dorvaren.app.WordWithTiming

data class TimedChunk(
    val text: String,
    val startTimeMs: Long,
    val endTimeMs: Long,
    val karaokeWords: List<WordWithTiming>
)
