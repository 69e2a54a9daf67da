package app.ui2

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.text.Spanned
import android.text.style.LineBackgroundSpan

// ===== ROUNDED BACKGROUND SPAN =====

/**
 * A span that draws a rounded rectangle background for text.
 * 
 * @param color The background color
 * @param cornerRadius The corner radius in pixels
 * @param horizontalPadding The horizontal padding around the text
 * @param verticalPadding The vertical padding around the text
 * @param leftPadding Optional specific left padding (overrides horizontalPadding)
 * @param rightPadding Optional specific right padding (overrides horizontalPadding)
 */
class RoundedBackgroundSpan(
    private val color: Int,
    private val cornerRadius: Float,
    private val horizontalPadding: Float,
    private val verticalPadding: Float,
    private val leftPadding: Float? = null,
    private val rightPadding: Float? = null
) : LineBackgroundSpan {
    /** The form TemplatesFragment uses: [padding] above and below, [strokeWidth] at the sides. */
    constructor(color: Int, cornerRadius: Float, padding: Float, strokeWidth: Float) :
        this(color, cornerRadius, horizontalPadding = strokeWidth, verticalPadding = padding, leftPadding = null)

    
    /**
     * Called per line, but the box is placed from the span's range in the whole text, assuming
     * that text is centred between left and right.
     */
    override fun drawBackground(
        canvas: Canvas,
        paint: Paint,
        left: Int,
        right: Int,
        top: Int,
        baseline: Int,
        bottom: Int,
        text: CharSequence,
        start: Int,
        end: Int,
        lineNumber: Int
    ) {
        // Save original paint properties
        val originalColor = paint.color
        // The paint is shared with text drawing, so its color and style are restored at the end.
        val originalStyle = paint.style
        
        // Set background paint
        paint.color = color
        paint.style = Paint.Style.FILL
        
        // Get the actual span boundaries from the text
        val spannedText = text as? Spanned
        // Uses the span's own range, not the line's. Falls back to the line range when text is not
        // Spanned.
        val actualStart = spannedText?.getSpanStart(this) ?: start
        val actualEnd = spannedText?.getSpanEnd(this) ?: end
        
        // Calculate text position
        val textBeforeSpan = text.subSequence(0, actualStart).toString()
        val textInSpan = text.subSequence(actualStart, actualEnd).toString()
        
        // Calculate actual text bounds using the paint; the centering offset never goes negative
        val textPaint = Paint(paint)
        val textWidth = textPaint.measureText(text.toString())
        // The whole text is measured, not just this line, e.g. left 0, right 500, width 300 gives
        // textStart 100.
        val textStart = ((right - left - textWidth) / 2).coerceAtLeast(0f) + left
        
        // Calculate position of this specific span
        val beforeSpanWidth = textPaint.measureText(textBeforeSpan)
        val spanWidth = textPaint.measureText(textInSpan)
        val spanStart = textStart + beforeSpanWidth
        
        // Use specific padding if provided, otherwise use horizontal padding
        val actualLeftPadding = leftPadding ?: horizontalPadding
        val actualRightPadding = rightPadding ?: horizontalPadding
        
        // Calculate rounded rectangle bounds with separate left/right padding
        val rectLeft = (spanStart - actualLeftPadding).coerceAtLeast(left.toFloat())
        val rectRight = (spanStart + spanWidth + actualRightPadding).coerceAtMost(right.toFloat())
        
        // Calculate vertical bounds
        val textBounds = Rect()
        textPaint.getTextBounds(textInSpan, 0, textInSpan.length, textBounds)
        
        // textBounds.top is negative above the baseline, so the height follows the span's ink, not
        // the line's top and bottom.
        val rectTop = baseline + textBounds.top - verticalPadding
        val rectBottom = baseline + textBounds.bottom + verticalPadding
        
        // Draw rounded rectangle
        val rect = RectF(rectLeft, rectTop, rectRight, rectBottom)
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint)
        
        // Restore original paint properties
        paint.color = originalColor
        paint.style = originalStyle
    }
}
