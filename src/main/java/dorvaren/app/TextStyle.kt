/*
 * Holds the settings used to draw a piece of text, each with a default: content and size, fill and
 * stroke colours, stroke width and shape, shadow, letter spacing, an optional rounded background,
 * a position, and karaoke highlight options. The companion adds a static entry point that builds
 * an altered copy from a fixed argument list and a bitmask. Fields outside that list (strokeWidth,
 * strokeJoin, strokeCap, letterSpacing and the karaoke flags and colours) always pass through
 * unchanged from the source instance.
 */
package dorvaren.app

import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF

/**
 * Data class representing the style of text with font, color, stroke, and effect properties.
 */
data class TextStyle(
    val text: String = "Sample Text",
    val fontSize: Float = 5f,
    val color: Int = Color.WHITE,
    val strokeColor: Int = Color.parseColor("#BB86FC"),
    val strokeWidth: Float = 2f,
    val strokeWidthPercent: Float = 0f,

    val strokeJoin: Paint.Join = Paint.Join.ROUND,
    val strokeCap: Paint.Cap = Paint.Cap.ROUND,

    val shadowColor: Int = Color.BLACK,
    val shadowRadius: Float = 2f,
    val shadowX: Float = 1f,
    val shadowY: Float = 1f,

    val letterSpacing: Float = 0f,

    val hasBackground: Boolean = false,
    val backgroundColor: Int = Color.BLACK,
    val backgroundOpacity: Float = 0.7f,
    val backgroundPadding: Float = 8f,
    val cornerRadius: Float = 0f,

    val position: PointF = PointF(0.5f, 0.5f),

    val karaokeEnabled: Boolean = false,
    val karaokeUseBackground: Boolean = false,
    val karaokeHighlightColor: Int = Color.YELLOW,
    val karaokeHighlightBackgroundColor: Int = Color.YELLOW
) {
    companion object {
        /**
         * The style panel's Java listeners copy through this older argument list (text, fontSize,
         * color, strokeColor, strokeWidthPercent, shadowColor, shadowRadius, shadowX, shadowY,
         * hasBackground, backgroundColor, backgroundOpacity, backgroundPadding, cornerRadius,
         * position); a clear bit in [mask], numbered by this class's fields, takes that value.
         */
        @JvmStatic
        fun `copy$default`(
            s: TextStyle, text: String?, fontSize: Float, color: Int, strokeColor: Int,
            strokeWidthPercent: Float, shadowColor: Int, shadowRadius: Float, shadowX: Float,
            shadowY: Float, hasBackground: Boolean, backgroundColor: Int, backgroundOpacity: Float,
            backgroundPadding: Float, cornerRadius: Float, position: PointF?, mask: Int,
        ): TextStyle {
            // The infix `and` binds tighter than `==`, so this tests (mask and (1 shl field)) ==
            // 0. A clear bit means the argument is used. For example, mask 6 (binary 110) sets
            // bits 1 and 2, so fontSize and color keep the values of s, while text comes from the
            // argument.
            fun given(field: Int) = mask and (1 shl field) == 0
            // The bit numbers follow constructor order, so they skip 4, 6, 7 and 12, the fields
            // this list lacks. The two nullable arguments, text and position, fall back to the
            // value in s when null, even if their bit is clear.
            return s.copy(
                text = if (given(0) && text != null) text else s.text,
                fontSize = if (given(1)) fontSize else s.fontSize,
                color = if (given(2)) color else s.color,
                strokeColor = if (given(3)) strokeColor else s.strokeColor,
                strokeWidthPercent = if (given(5)) strokeWidthPercent else s.strokeWidthPercent,
                shadowColor = if (given(8)) shadowColor else s.shadowColor,
                shadowRadius = if (given(9)) shadowRadius else s.shadowRadius,
                shadowX = if (given(10)) shadowX else s.shadowX,
                shadowY = if (given(11)) shadowY else s.shadowY,
                hasBackground = if (given(13)) hasBackground else s.hasBackground,
                backgroundColor = if (given(14)) backgroundColor else s.backgroundColor,
                backgroundOpacity = if (given(15)) backgroundOpacity else s.backgroundOpacity,
                backgroundPadding = if (given(16)) backgroundPadding else s.backgroundPadding,
                cornerRadius = if (given(17)) cornerRadius else s.cornerRadius,
                position = if (given(18) && position != null) position else s.position,
            )
        }
    }
}
