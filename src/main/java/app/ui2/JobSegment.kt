/*
 * Holds one timed sentence between start and end, with optional per-word entries.
 */
package app.ui2

data class JobSegment(
    val sentence: String,
    val words: List<JobWord>?,
    val start: Double,
    val end: Double
)
