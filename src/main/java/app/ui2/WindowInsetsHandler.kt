/*
 * Adjusts a view for window insets in one of four ways: padding on every side for the system bars,
 * a top margin for the status bar, top padding for the status bar plus 6, or a bottom margin for
 * the system bars. Any other kind falls back to the first behaviour. Every path returns the insets
 * unchanged.
 */
package app.ui2

import android.view.View
import android.view.ViewGroup
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import androidx.compose.animation.core.Easing
import android.view.ViewGroup.MarginLayoutParams

/**
 * One listener class whose behaviour depends on kind. It also serves as an identity easing.
 */
class WindowInsetsHandler(private val kind: Int) : OnApplyWindowInsetsListener, Easing {

    override fun onApplyWindowInsets(view: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
        when (kind) {
            0 -> {
                val d = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
                // All four paddings are replaced, so any padding set in the layout is lost.
                view.setPadding(d.left, d.top, d.right, d.bottom)
                return windowInsets
            }
            1 -> {
                val f = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars())
                // This cast requires MarginLayoutParams and throws otherwise, unlike kind 3.
                val layoutParams = view.layoutParams as ViewGroup.MarginLayoutParams
                // layoutParams is only reassigned when the margin differs, since assigning it
                // requests a new layout.
                if (layoutParams.topMargin != f.top) {
                    layoutParams.topMargin = f.top
                    view.layoutParams = layoutParams
                }
                return windowInsets
            }
            2 -> {
                val topInset = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars()).top
                // Only the top padding changes; with a 24-pixel status bar it becomes 30.
                view.setPadding(view.paddingLeft, topInset + 6, view.paddingRight, view.paddingBottom)
                return windowInsets
            }
            3 -> {
                val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
                // Views whose params are not MarginLayoutParams are left untouched.
                val params = view.layoutParams as? MarginLayoutParams
                if (params != null) {
                    if (params.bottomMargin != insets.bottom) {
                        params.bottomMargin = insets.bottom
                        view.layoutParams = params
                    }
                }
                return windowInsets
            }
        }
        // Reached only for a kind other than 0 to 3.
        val d = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
        view.setPadding(d.left, d.top, d.right, d.bottom)
        return windowInsets
    }

    override fun transform(f: Float): Float {
        return f
    }
}
