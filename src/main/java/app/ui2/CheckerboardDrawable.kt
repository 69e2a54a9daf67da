/*
 * Fills its bounds with a grid of alternating light and dark grey squares, 48 pixels on a side.
 * The same alpha and colour filter are always set on both paints, so the two tones change together
 * and the drawable redraws after each change.
 */
package app.ui2

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.drawable.Drawable
import kotlin.math.min

class CheckerboardDrawable : Drawable() {
    private val squareSize = 48
    private val lightPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#FFF0F0F0")
    }
    private val darkPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#FFE0E0E0")
    }

    override fun draw(canvas: Canvas) {
        val bounds = bounds
        val width = bounds.width()
        val height = bounds.height()
        
        // squareSize is fixed at 48, but a zero size would keep x and y from advancing, so the
        // check stops an endless loop.
        if (width <= 0 || height <= 0 || squareSize <= 0) return

        var y = 0
        var row = 0
        while (y < height) {
            var x = 0
            var col = 0
            while (x < width) {
                // The parity of row plus column picks the tone: (0,0) is light, (0,1) and (1,0)
                // dark, (1,1) light again.
                val paint = if ((row + col) % 2 == 0) lightPaint else darkPaint
                // Edge squares are clipped to the bounds; with a width of 100, columns start at 0,
                // 48 and 96, and the last one spans only 96 to 100.
                val right = min(x + squareSize, width)
                val bottom = min(y + squareSize, height)
                // x and y are relative to the bounds, so bounds.left and bounds.top are added to
                // draw correctly when the bounds do not start at the origin.
                canvas.drawRect(
                    bounds.left + x.toFloat(),
                    bounds.top + y.toFloat(),
                    bounds.left + right.toFloat(),
                    bounds.top + bottom.toFloat(),
                    paint
                )
                x += squareSize
                col++
            }
            y += squareSize
            row++
        }
    }

    override fun setAlpha(alpha: Int) {
        lightPaint.alpha = alpha
        darkPaint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        lightPaint.colorFilter = colorFilter
        darkPaint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Suppress("DEPRECATION")
    override fun getOpacity(): Int = android.graphics.PixelFormat.OPAQUE
}
