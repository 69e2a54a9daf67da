/*
 * Pairs a word with its millisecond span; containsTime treats endMs as exclusive, so endMs itself
 * falls outside.
 */
package dorvaren.app

data class WordWithTiming(
    val text: String,
    val startMs: Long,
    val endMs: Long,
) {
    companion object

    fun containsTime(timeMs: Long): Boolean = timeMs in startMs ..< endMs

    val isValid: Boolean
        get() = text.isNotEmpty() && startMs >= 0 && endMs > startMs
}
