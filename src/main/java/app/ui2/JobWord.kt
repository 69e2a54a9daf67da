/*
 * Holds one word, its start and end values, and a nullable probability.
 */
package app.ui2

data class JobWord(
    val word: String,
    val start: Double,
    val end: Double,
    val probability: Double?,
)
