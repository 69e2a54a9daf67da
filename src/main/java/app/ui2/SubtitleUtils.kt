/*
 * Stateless helpers for the subtitle code. They check the app's debuggable flag and whether an
 * activity context is still usable, split one subtitle into per-word subtitles, build a timed
 * phrase from chosen word indices, and scale text size and padding to a video height. The object
 * holds no fields, so each function works only on its arguments.
 */
package app.ui2

import android.app.Activity
import android.content.Context
import dorvaren.app.SubtitleItem
import dorvaren.app.WordWithTiming
import java.util.UUID
import kotlin.math.max

object SubtitleUtils {

    /**
     * Reads FLAG_DEBUGGABLE from the application info, and any exception while reading it yields
     * false.
     */
    fun isDebuggable(context: Context): Boolean {
        return try {
            val applicationInfo = context.applicationInfo
            (applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Only activity contexts can be rejected, when finishing or destroyed; any other Context
     * counts as valid, and an exception during the check is logged and counts as invalid.
     */
    fun isActivityValid(context: Context): Boolean {
        return try {
            when (context) {
                is androidx.activity.ComponentActivity -> {
                    !context.isFinishing && !context.isDestroyed
                }
                is Activity -> {
                    !context.isFinishing && !context.isDestroyed
                }
                else -> true
            }
        } catch (e: Exception) {
            io.sentry.android.core.SentryLogcatAdapter.w("ExportProgressDialog", "Error checking activity validity", e)
            false
        }
    }

    fun splitIntoWords(base: SubtitleItem, words: List<String>): List<SubtitleItem> {
        // An empty word list returns the base item unchanged rather than an empty list.
        if (words.isEmpty()) return listOf(base)

        // Each word gets a share of the duration proportional to its length
        val totalLength = words.sumOf { it.length.coerceAtLeast(1) }
        val totalDuration = (base.endTimeMs - base.startTimeMs).coerceAtLeast(1L)
        var cursor = base.startTimeMs

        val result = ArrayList<SubtitleItem>(words.size)

        words.forEachIndexed { index, word ->
            val length = word.length.coerceAtLeast(1)
            val fraction = length.toDouble() / totalLength.toDouble()
            // Example: base 0 to 120 ms with words "ab" and "c" gives total length 3, so the first
            // word gets 80 ms and ends at 80; empty words count as length 1.
            val duration = (totalDuration * fraction).toLong()
            val start = cursor
            val end = if (index == words.lastIndex) base.endTimeMs else (cursor + duration).coerceAtMost(base.endTimeMs)
            // Each word but the last lasts at least 1 ms, and the last always ends exactly at the
            // base end.
            val finalEnd = if (index == words.lastIndex) base.endTimeMs else max(start + 1L, end)
            result.add(
                base.copy(
                    id = UUID.randomUUID().toString(),
                    text = word,
                    startTimeMs = start,
                    endTimeMs = finalEnd,
                    karaokeWords = emptyList()
                )
            )
            cursor = finalEnd
        }

        val justified = result.map { it }
        if (justified.size > 1) {
            // Shift items so they never overlap and last at least 100 ms
            val corrected = ArrayList<SubtitleItem>()
            var previous: SubtitleItem? = null
            justified.forEach { current ->
                previous?.let { prev ->
                    val adjustedStart = max(current.startTimeMs, prev.endTimeMs)
                    // Continuing the example, "c" runs 80 to 120, is held to 100 ms and becomes 80
                    // to 180, so corrected items can end after the base end.
                    val adjustedEnd = max(adjustedStart + 100L, current.endTimeMs)
                    corrected.add(current.copy(startTimeMs = adjustedStart, endTimeMs = adjustedEnd))
                    previous = corrected.last()
                } ?: run {
                    corrected.add(current)
                    previous = current
                }
            }
            return corrected
        }

        return justified
    }

    fun buildPhrase(
        indices: ArrayList<Int>,
        timedWords: List<WordWithTiming>,
        words: List<String>
    ): TimedChunk {
        // Indices pick the same positions from words and timedWords, so each index must be valid
        // in both lists.
        val chunkWords = indices.map { words[it] }
        val chunkTimings = indices.map { timedWords[it] }
        val text = chunkWords.joinToString(" ")
        val start = chunkTimings.minOfOrNull { timing -> timing.startMs } ?: 0L
        // The span runs from the earliest start to the latest end of the chosen timings, and empty
        // indices give 0 to 1000 ms.
        val end = chunkTimings.maxOfOrNull { timing -> timing.endMs } ?: (start + 1000L)
        return TimedChunk(text, start, end, chunkTimings)
    }

    fun computeTextMetrics(height: Int): TextLimits {
        // Heights under 360 count as 360, then size and padding scale from 32 and 8 at 1080 and
        // are clamped; 720 gives scale 0.667, text 21 and padding 5.
        val effectiveHeight = if (height < 360) 360 else height
        val scale = effectiveHeight.toFloat() / 1080f
        val baseTextSize = (32 * scale).toInt().coerceIn(18, 56)
        val basePadding = (8 * scale).toInt().coerceIn(5, 14)
        return TextLimits(baseTextSize, basePadding)
    }

}
