/*
 * Outlines text by drawing the layout twice. The first pass uses the shared text paint, switched
 * to stroke style in strokeColor. The normal TextView drawing then goes on top. The paint's color,
 * style, width, join and cap are saved and restored between passes because the fill pass uses the
 * same paint. A strokeWidth of zero or less, a missing layout or empty text skips the outline.
 */
package app.ui2

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.widget.TextView

class OutlinedTextView constructor(
    context: Context,
) : TextView(context, null, android.R.attr.textViewStyle) {

    var strokeWidth = 0f
    var strokeColor = Color.BLACK
    var strokeJoin = Paint.Join.ROUND
    var strokeCap = Paint.Cap.ROUND

    override fun onDraw(canvas: Canvas) {
        val layout = layout
        if (strokeWidth > 0 && layout != null && text.isNotEmpty()) {
            val textPaint = paint
            val originalColor = textPaint.color
            val originalStyle = textPaint.style
            val originalStrokeWidth = textPaint.strokeWidth
            val originalStrokeJoin = textPaint.strokeJoin
            val originalStrokeCap = textPaint.strokeCap

            textPaint.color = strokeColor
            textPaint.style = Paint.Style.STROKE
            textPaint.strokeWidth = strokeWidth
            textPaint.strokeJoin = strokeJoin
            textPaint.strokeCap = strokeCap

            canvas.save()
            // The layout draws from its own origin. The canvas is therefore shifted past the left
            // and top padding so the outline lines up with the fill text.
            canvas.translate(totalPaddingLeft.toFloat(), extendedPaddingTop.toFloat())

            layout.draw(canvas) // Draw the outline
            canvas.restore()

            // Restore paint properties before drawing the text
            textPaint.color = originalColor
            textPaint.style = originalStyle
            textPaint.strokeWidth = originalStrokeWidth
            textPaint.strokeJoin = originalStrokeJoin
            textPaint.strokeCap = originalStrokeCap
        }
        super.onDraw(canvas) // Draw the normal text on top
    }
}
