/*
 * renderFullResSubtitle sizes and paints a bitmap for one subtitle at video resolution, and
 * calculateSubtitlePosition then uses that bitmap's size to place it. The bitmap carries a margin
 * on every side for stroke, shadow and background. The position therefore centres the whole padded
 * bitmap on the subtitle's point, not just the glyphs.
 */
package app.ui2

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import androidx.core.graphics.createBitmap
import dorvaren.app.SubtitleItem
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * Draws a subtitle for export at the video's own resolution, by the rules TextOverlayView draws it
 * with on screen (font size from the video height, stroke by percent or width, shadow, background),
 * and places it on the frame.
 */
object SubtitleRenderHelper {

    /** The subtitle on a transparent bitmap just big enough for its text, stroke, shadow and background. */
    fun renderFullResSubtitle(videoWidth: Int, videoHeight: Int, subtitle: SubtitleItem): Bitmap {
        val style = subtitle.style
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = style.color
            typeface = Typeface.DEFAULT_BOLD
            textSize = subtitle.resolveFontSize(videoHeight.toFloat())
            if (style.shadowRadius > 0) setShadowLayer(style.shadowRadius, style.shadowX, style.shadowY, style.shadowColor)
        }
        // A percent stroke scales with the font: textSize 48 at 10 percent gives 4.8 px. Otherwise
        // the fixed strokeWidth is used.
        val strokeW = if (style.strokeWidthPercent > 0f) paint.textSize * (style.strokeWidthPercent / 100f) else style.strokeWidth
        // One line as wide as the text, wrapped only where it is wider than the frame.
        val textWidth = min(max(1, ceil(paint.measureText(subtitle.text)).toInt()), max(1, videoWidth))
        // The floor of 1 keeps the layout width positive for empty text, and the cap at videoWidth
        // forces wrapping. For example, text measured at 301.2 px in a 1920 frame gives a width of
        // 302.
        val layout = StaticLayout.Builder.obtain(subtitle.text, 0, subtitle.text.length, paint, textWidth)
            .setAlignment(Layout.Alignment.ALIGN_CENTER)
            .setLineSpacing(0f, 1f)
            .setIncludePad(false)
            .build()

        val shadow = if (style.shadowRadius > 0) style.shadowRadius + max(abs(style.shadowX), abs(style.shadowY)) else 0f
        val padding = if (subtitle.hasBackground) subtitle.backgroundPadding else 0f
        // Half the stroke spills outside the glyphs. With padding 12, stroke 4.8 and shadow radius
        // 4 offset by (2, 3), the shadow term is 7 and 2.4 + 7 = 9.4, so the margin is ceil(12) =
        // 12.
        val margin = ceil(max(padding, strokeW / 2f + shadow)).toInt()
        // max(1, ...) keeps the height positive, because Bitmap creation fails on a zero
        // dimension.
        val bitmap = createBitmap(layout.width + 2 * margin, max(1, layout.height) + 2 * margin)
        val canvas = Canvas(bitmap)

        if (subtitle.hasBackground) {
            val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = subtitle.backgroundColor
                alpha = (subtitle.backgroundOpacity * 255).toInt().coerceIn(0, 255)
            }
            // margin is never less than padding, so the rounded rectangle starts at 0 or inside
            // the bitmap.
            val rect = RectF(margin - padding, margin - padding, margin + layout.width + padding, margin + layout.height + padding)
            canvas.drawRoundRect(rect, subtitle.cornerRadius, subtitle.cornerRadius, backgroundPaint)
        }
        canvas.translate(margin.toFloat(), margin.toFloat())
        if (strokeW > 0 && style.strokeColor != 0) {
            paint.color = style.strokeColor
            // StaticLayout draws with this same paint, so switching it to STROKE makes the first
            // draw the outline. The fill drawn afterwards covers the outline's inner half.
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = strokeW
            paint.strokeJoin = style.strokeJoin
            paint.strokeCap = style.strokeCap
            layout.draw(canvas)
            // Colour and FILL must be restored before the second draw, or the text would be drawn
            // as a second outline.
            paint.color = style.color
            paint.style = Paint.Style.FILL
        }
        layout.draw(canvas)
        return bitmap
    }

    /**
     * The top-left corner that centres the bitmap on the subtitle's position in the frame, kept
     * inside the frame (at 0 when the bitmap is bigger than it).
     */
    fun calculateSubtitlePosition(subtitle: SubtitleItem, bitmap: Bitmap, videoWidth: Int, videoHeight: Int): PointF {
        val centre = subtitle.resolvePosition(videoWidth.toFloat(), videoHeight.toFloat())
        // Example: a 1920x1080 frame with centre (960, 1000) and a 326x80 bitmap gives x 797 and y
        // 960, which is within the 1000 limit for y.
        val x = (centre.x - bitmap.width / 2f).coerceAtMost((videoWidth - bitmap.width).toFloat()).coerceAtLeast(0f)
        val y = (centre.y - bitmap.height / 2f).coerceAtMost((videoHeight - bitmap.height).toFloat()).coerceAtLeast(0f)
        return PointF(x, y)
    }
}
