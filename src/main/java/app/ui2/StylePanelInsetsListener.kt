/*
 * Runs on each insets change. It sets the scroll view's bottom padding and, while the keyboard is
 * up, scrolls to the focused input. The insets are returned unchanged.
 */
package app.ui2

import android.view.View
import android.widget.LinearLayout
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.NestedScrollView
import com.google.android.material.textfield.TextInputEditText

/**
 * The style panel's keyboard insets listener. The edit sheet's scroll area is padded by the
 * keyboard, or by the navigation bar when no keyboard shows, and scrolls the focused text field
 * into view.
 */
class StylePanelInsetsListener(
    private val fragment: TextStyleFragment,
    private val panel: LinearLayout?,
    private val scroll: NestedScrollView?,
    private val sheet: View?,
    private val input: TextInputEditText?,
    private val root: View,
) : OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val ime = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom
        // Without a scroll view, nothing is padded or scrolled.
        val scrollView = scroll ?: return insets
        // maxOf takes the larger value: a keyboard of 800 px over a bar of 48 px gives 800, and
        // with the keyboard closed (0) the bar's 48 remains.
        scrollView.setPadding(scrollView.paddingLeft, scrollView.paddingTop, scrollView.paddingRight, maxOf(ime, bars))
        val field = input
        if (ime > 0 && field != null && field.hasFocus() && fragment.isAdded) {
            // The scroll is posted so it runs after the new padding is laid out; field.bottom is
            // the field's lower edge in its parent's coordinates.
            scrollView.post { scrollView.smoothScrollTo(0, field.bottom) }
        }
        return insets
    }
}
