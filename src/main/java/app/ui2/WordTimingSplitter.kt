/*
 * Splits text on whitespace into words sharing the span equally, and blank text gives an empty
 * list.
 */
package app.ui2

import dorvaren.app.WordWithTiming

object WordTimingSplitter {

    fun splitToWords(startMs: Long, endMs: Long, text: String): List<WordWithTiming> {

        val words = text.trim().split("\\s+".toRegex())

        if (text.isBlank()) return emptyList()

        // Integer division drops the remainder: 1000 ms over 3 words gives 333 ms each, so the
        // last word ends at startMs + 999.
        val duration = ((endMs - startMs) / words.size)

        return words.mapIndexed { index, word ->
            WordWithTiming(
                text = word,
                startMs = startMs + index * duration,
                endMs = startMs + (index + 1) * duration
            )
        }
    }
}
