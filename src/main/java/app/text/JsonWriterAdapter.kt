package app.text

import android.text.Layout
import direction.DirectionAlgorithm
import escape.EscapeTables
import io.sentry.android.replay.util.TextLayout
import json.JsonBuffer
import lists.ListIndices
import motion.FlingVelocity
import nested.ScrollConnection
import numbers.ListFactory
import platform.LayoutDefaults
import platform.LayoutPolicy
import search.ParagraphLookup
import text.LaidOutText
import text.ParagraphEntry
import text.StyledText

/**
 * Which methods work depends on the type passed as target; calling a method meant for another type
 * fails its cast.
 */
class JsonWriterAdapter : ScrollConnection, TextLayout {
    val target: Any?
    var enabled: Boolean = false

    constructor(target: Any?, enabled: Boolean) {
        this.target = target
        this.enabled = enabled
    }

    constructor(algorithm: DirectionAlgorithm, enabled: Boolean) {
        this.target = algorithm
        this.enabled = enabled
    }

    /**
     * A buffer-backed adapter always starts enabled.
     */
    constructor(buffer: JsonBuffer) {
        this.target = buffer
        this.enabled = true
    }

    constructor(enabled: Boolean, values: Array<String>) {
        this.enabled = enabled
        this.target = values
    }

    // Returns what is left of the available velocity after the target has flung with it
    override suspend fun postFling(consumed: Long, available: Long): FlingVelocity {
        // A disabled adapter reports zero velocity without touching the target.
        val d1: Long =
            if (!enabled) (0L) else {
                val left: FlingVelocity = (target as PaywallScreens).performFling(available)
                // The result is the available velocity minus the velocity performFling hands back.
                FlingVelocity.subtract(available, left.packedValue)
            }

        return FlingVelocity(d1)
    }

    fun isEnabled() = enabled

    fun enable() {
        enabled = true
    }

    fun matchAt(
        i: Int,
        sequence: CharSequence?
    ): Boolean {
        // Rejects a null sequence and any index below zero or past the sequence's length.
        if (sequence == null || i < 0 || sequence.length - i < 0) {
            throw IllegalArgumentException()
        }
        val algorithm = target as DirectionAlgorithm?
        if (algorithm == null) return isEnabled()
        // Check result 0 means a match and 1 means no match; any other result, like a missing
        // algorithm, falls back to the enabled flag.
        return when (algorithm.check(i, sequence)) {
            0 -> (true)
            1 -> (false)
            else -> (isEnabled())
        }
    }

    fun disable() {
        enabled = false
    }

    fun writeByte(value: Byte) = (target as JsonBuffer).writeText(value.toLong().toString())

    override fun getLineTop(line: Int): Int =
        ListFactory.roundToInt((target as LaidOutText).getLineTop(line))

    override val lineCount: Int get() = (target as LaidOutText).paragraphs.lineCount

    override val dominantTextColor: Int? get() = null

    override fun postScroll(
        consumed: Long,
        available: Long,
        source: Int
    ): Long {
        var result = 0L
        if (enabled) {
            val logic = target as PaywallScreens
            // Nothing is consumed while a scroll is already running
            if (!logic.state.isScrollInProgress()) {
                // The delta is turned into the target's direction before dispatch and turned back
                // afterwards, so the result is in the caller's orientation.
                result = logic.deltaToOffset(
                    logic.reverseIfNeeded(
                        logic.state.dispatchRawDelta(logic.reverseIfNeeded(logic.offsetToDelta(available)))
                    )
                )
            }
        }
        return result
    }

    override fun getPrimaryHorizontal(
        line: Int,
        offset: Int
    ): Float {
        val layout = target as LaidOutText
        val paragraphs = layout.paragraphs
        paragraphs.requireOffsetInRange(offset)
        val length = (paragraphs.intrinsics.text as StyledText).text.length
        val infos = paragraphs.infos
        // An offset equal to the text length goes to the last paragraph instead of being looked
        // up.
        val entry = infos[
            if (offset == length) ListIndices.lastIndex(infos) else ParagraphLookup.byOffset(infos, offset)
        ] as ParagraphEntry
        val v: Float = entry.paragraph.textLayout.getPrimaryHorizontal(entry.toLocalOffset(offset), false)

        // Single-line text without a fill is measured from the line's left edge
        return if (!enabled && lineCount == 1)
            (v - layout.getLineLeft(line))
        else
            (v)
    }

    /**
     * Appends the character as it is, with no quoting or escaping.
     */
    fun writeChar(value: Char) {
        val buffer = target as JsonBuffer
        buffer.ensureCapacity(buffer.size, 1)
        (buffer.chars as CharArray)[buffer.size++] = value
    }

    override fun getLineBottom(line: Int): Int =
        ListFactory.roundToInt((target as LaidOutText).getLineBottom(line))

    override fun getLineStart(line: Int): Int = (target as LaidOutText).getLineStart(line)

    override fun getLineVisibleEnd(line: Int): Int = (target as LaidOutText).getLineEnd(line, true)

    fun writeInt(value: Int) = (target as JsonBuffer).writeText(value.toLong().toString())

    fun writeLong(value: Long) = (target as JsonBuffer).writeText(value.toString())

    override fun getEllipsisCount(line: Int): Int {
        val paragraphs = (target as LaidOutText).paragraphs
        paragraphs.requireLineInRange(line)
        val infos = paragraphs.infos
        val layout: Layout = (infos[ParagraphLookup.byLine(infos, line)] as ParagraphEntry).paragraph.textLayout.layout
        val policy: LayoutPolicy = LayoutDefaults.current
        // Reports only whether the line is ellipsized, as 1 or 0, not how many characters are
        // hidden.
        return if (layout.getEllipsisCount(line) > 0) 1 else 0
    }

    fun writeRaw(value: String) {
        (target as JsonBuffer).writeText(value)
    }

    fun writeShort(value: Short) = (target as JsonBuffer).writeText(value.toLong().toString())

    fun writeString(value: String) {
        val buffer = target as JsonBuffer
        // Reserves room for the value plus two quotes; writing "ab" at size 0 puts quotes at 0 and
        // 3 and leaves size 4.
        buffer.ensureCapacity(buffer.size, value.length + 2)
        val chars = buffer.chars as CharArray
        val start = buffer.size
        val from = start + 1
        chars[start] = '"'
        val length = value.length
        value.toCharArray(chars, from, 0, length)
        val end = length + from
        var position = from
        while (position < end) {
            val current = chars[position]
            val markers = EscapeTables.MARKERS
            // Characters beyond the marker table or with a zero marker are kept unescaped.
            if (current.code >= markers.size || markers[current.code].toInt() == 0) {
                position++
                continue
            }
            // A character needs escaping: rewrite the rest of the value with escapes
            for (index in position - from until value.length) {
                // Room for a two-character escape is reserved before each character.
                buffer.ensureCapacity(position, 2)
                val ch = value[index]
                val table = EscapeTables.MARKERS
                if (ch.code < table.size) {
                    val marker = table[ch.code]
                    if (marker.toInt() != 0) {
                        // Marker 1 takes a whole replacement string; any other nonzero marker is
                        // written after a backslash.
                        if (marker.toInt() == 1) {
                            val escaped = EscapeTables.REPLACEMENTS[ch.code]!!
                            buffer.ensureCapacity(position, escaped.length)
                            escaped.toCharArray(buffer.chars as CharArray, position, 0, escaped.length)
                            buffer.size = escaped.length + position
                            position = buffer.size
                            continue
                        }
                        val out = buffer.chars as CharArray
                        out[position] = '\\'
                        out[position + 1] = marker.toInt().toChar()
                        position += 2
                        buffer.size = position
                        continue
                    }
                }
                (buffer.chars as CharArray)[position] = ch
                position++
            }
            buffer.ensureCapacity(position, 1)
            (buffer.chars as CharArray)[position] = '"'
            buffer.size = position + 1
            return
        }
        chars[end] = '"'
        buffer.size = end + 1
    }

    fun onBegin() {
    }

    fun onEnd() {
    }
}
