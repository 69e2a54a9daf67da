/*
 * Holds one timed subtitle cue as an immutable value: its text and style, a time window, a
 * relative screen position with optional absolute overrides, karaoke word timings and background
 * settings. Callers resolve the font size and position for a given frame size, and check or adjust
 * the cue through the other methods; clampPosition returns a changed copy and leaves the original
 * as it is.
 */
package dorvaren.app

import android.graphics.Color
import android.graphics.PointF
import java.util.UUID

data class SubtitleItem(
    val id: String = UUID.randomUUID().toString(),
    val parentId: String? = null,
    val text: String = "",
    val style: TextStyle = TextStyle(),
    val startTimeMs: Long = 0L,
    val endTimeMs: Long = 3000L,
    val position: PointF = PointF(0.5f, 0.8f),
    val compositionX: Float = 0f,
    val compositionY: Float = 0f,
    val compositionFontSize: Float = 0f,
    val isKaraoke: Boolean = false,
    val karaokeWords: List<WordWithTiming> = emptyList(),
    val highlightColor: Int = Color.YELLOW,
    val karaokeUseBackground: Boolean = false,
    val hasBackground: Boolean = false,
    val backgroundColor: Int = Color.BLACK,
    val backgroundOpacity: Float = 0.7f,
    val backgroundPadding: Float = 8f,
    val cornerRadius: Float = 4f,
    val track: Int = 0
) {
    companion object;

    // A zero composition size means unset; fall back to the style's size as a percentage of h.
    fun resolveFontSize(h: Float): Float =
        if (compositionFontSize != 0f) compositionFontSize else style.fontSize / 100f * h

    // Uses the absolute composition point when set, otherwise scales the relative position.
    fun resolvePosition(w: Float, h: Float): PointF =
        if (compositionX != 0f || compositionY != 0f) PointF(compositionX, compositionY)
        else PointF(position.x * w, position.y * h)

    /**
     * The window is half-open: with start 1000 and end 4000, time 3999 is active but 4000 is not,
     * so a next cue starting at 4000 does not overlap.
     */
    fun isActiveAt(timeMs: Long): Boolean = timeMs in startTimeMs..<endTimeMs

    /**
     * Only the relative position is range-checked; the composition fields may hold any value.
     */
    fun isValid(): Boolean =
        text.isNotEmpty() && startTimeMs >= 0 && endTimeMs > startTimeMs &&
            position.x in 0f..1f && position.y in 0f..1f

    /**
     * For example, (1.3, -0.2) becomes (1.0, 0.0), and copy keeps every other field.
     */
    fun clampPosition(newPosition: PointF): SubtitleItem {
        val clamped = PointF(
            newPosition.x.coerceIn(0f, 1f),
            newPosition.y.coerceIn(0f, 1f)
        )
        return copy(position = clamped)
    }
}
