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
    /** The name the editor uses for [color]. */
    val textColor: Int get() = color
}
