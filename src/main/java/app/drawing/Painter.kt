package app.drawing

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.LayoutDirection

/**
 * Something that can be drawn into a bounded area of a draw scope.
 */
public abstract class Painter {

    @JvmField
    var layerPaint: Paint? = null

    @JvmField
    var alpha: Float = DefaultAlpha

    @JvmField
    var colorFilter: ColorFilter? = null

    @JvmField
    var layoutDirection: LayoutDirection = LayoutDirection.Ltr

    /** Return the intrinsic size of the painter */
    abstract fun getIntrinsicSize(): Long

    /**
     * Paint this painter into the given scope.
     */
    abstract fun onDraw(scope: DrawScope)

    /**
     * Applies the given alpha to the current painter content.
     */
    abstract fun applyAlpha(alpha: Float)

    /**
     * Applies the given color filter to the current painter content.
     */
    abstract fun applyColorFilter(colorFilter: ColorFilter?)

    /**
     * Callback invoked when the layout direction changes, it is up to each subclass to perform the
     * relevant updates and invalidations
     */
    open fun onLayoutDirectionChanged(layoutDirection: LayoutDirection) {}

    /**
     * Alpha and the color filter are cached, so applyAlpha and applyColorFilter run only when a
     * value differs from the last draw, not on every frame.
     */
    fun draw(scope: DrawScope, size: Size, alpha: Float, colorFilter: ColorFilter?) {
        if (alpha != this.alpha) {
            applyAlpha(alpha)
            this.alpha = alpha
        }

        if (this.colorFilter != colorFilter) {
            applyColorFilter(colorFilter)
            this.colorFilter = colorFilter
        }

        // The layout direction comes from the scope on each draw, and the subclass is told only
        // when it changes.
        val layoutDirection = scope.layoutDirection
        if (this.layoutDirection != layoutDirection) {
            onLayoutDirectionChanged(layoutDirection)
            this.layoutDirection = layoutDirection
        }

        // The area is shrunk on the right and bottom to the requested size, keeping the top-left
        // origin. For example, a 100x80 scope with a 60x50 size insets by 40 and 30.
        val translateWidth = scope.size.width - size.width
        val translateHeight = scope.size.height - size.height
        scope.drawContext.transform.inset(0.0f, 0.0f, translateWidth, translateHeight)

        // The finally block undoes the inset even if onDraw throws. Zero alpha or an empty size
        // skips drawing, but the inset is still applied and reversed.
        try {
            if (alpha > 0.0f && size.width > 0.0f && size.height > 0.0f) {
                onDraw(scope)
            }
        } finally {
            scope.drawContext.transform.inset(-0.0f, -0.0f, -translateWidth, -translateHeight)
        }
    }

    protected companion object {
        private const val DefaultAlpha = 1.0f
    }

}
