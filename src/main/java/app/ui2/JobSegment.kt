package app.ui2

import app.ui2.JobWord as WordTiming

/**
 * words may be null, and start is not checked against end.
 */
data class JobSegment(
    val sentence: String,
    val words: List<WordTiming>?,
    val start: Double,
    val end: Double
)
