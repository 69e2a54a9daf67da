/*
 * Keeps a video editor view clear of the system bars and the on-screen keyboard each time window
 * insets are dispatched. The bottom system-bar inset replaces the view's bottom padding, so
 * repeated dispatches do not stack it. The activity's keyboardOffset, clamped to the keyboard
 * height, lifts the view by margin or by translation. While the keyboard and the timeline both
 * show, the scroll view gets a fixed, capped height instead of its layout weight. keyboardOffset
 * is shared with the activity and is read here before being cleared once the keyboard is gone.
 */
package app.ui2

import android.view.View
import android.view.WindowInsets
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.view.WindowInsetsCompat

import com.google.android.material.appbar.MaterialToolbar

import dorvaren.app.R
import dorvaren.app.VideoEditorActivity

class InsetsPaddingListener(private val activity: VideoEditorActivity) : View.OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(v: View, insets: WindowInsets): WindowInsets {
        val compat = WindowInsetsCompat.toWindowInsetsCompat(insets, null)
        val sysInsets = compat.getInsets(WindowInsetsCompat.Type.systemBars())
        val imeInsets = compat.getInsets(WindowInsetsCompat.Type.ime())

        // Apply the system bars bottom inset as bottom padding
        v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, sysInsets.bottom)

        // Keyboard offset, clamped to the current IME height
        val imeHeight = imeInsets.bottom
        // With no keyboard the offset is 0 whatever keyboardOffset holds; otherwise an offset of
        // 1000 with an 800 px keyboard gives 800, and a negative one gives 0.
        val imeBottom = if (imeHeight == 0) 0 else activity.keyboardOffset.coerceIn(0, imeHeight)

        // Use a bottom margin when possible, otherwise shift the view up
        val lp = v.layoutParams
        if (lp is LinearLayout.LayoutParams) {
            // Layout params are reassigned only on a change, since assigning them requests a new
            // layout.
            if (lp.bottomMargin != imeBottom) {
                lp.bottomMargin = imeBottom
                v.layoutParams = lp
            }
            v.translationY = 0f
        } else {
            // Translation moves the view on screen without changing its measured place in the
            // parent.
            v.translationY = -imeBottom.toFloat()
        }

        // Adjust scroll area height and weight so total stays within window
        try {
            // Any exception in this block is swallowed, which leaves the padding and offset
            // already applied and still runs the keyboardOffset reset below.
            val timeline = activity.findViewById<View?>(R.id.timelineContainer)
            val scrollView: FrameLayout? = activity.findViewById(R.id.scrollView)
            val toolbar: MaterialToolbar? = activity.findViewById(R.id.playheadControlsContainer)
            // Height and weight are adjusted only when the scroll view sits in a LinearLayout.
            val lpScroll = (if ((scrollView != null)) scrollView.layoutParams else null) as? LinearLayout.LayoutParams
            val isKeyboardVisible = imeHeight > 0
            val isTimelineVisible = timeline != null && timeline.visibility == View.VISIBLE
            val density = activity.resources.displayMetrics.density
            if (lpScroll != null) {
                if (isKeyboardVisible && isTimelineVisible) {
                    // Cap the scroll area with a fixed height and zero weight
                    val availableSpace = (activity.window.decorView.findViewById<View>(android.R.id.content).height
                        - imeHeight
                        - (toolbar?.height ?: 0))

                    // A keyboard plus toolbar taller than the content gives negative space, which
                    // is floored at 0.
                    val safeSpace = if (availableSpace >= 0) availableSpace else 0
                    val minScrollHeight = (96 * density).toInt()
                    var proportionalHeight = (0.4f * safeSpace).toInt()
                    var maxScrollHeight = (safeSpace * 0.6f).toInt()
                    // Example at density 2 with 2000 px content, an 800 px keyboard and a 100 px
                    // toolbar: safeSpace 1100, minimum 192, proportional 440, maximum 660,
                    // available 620; the steps below settle on 440.
                    var available = safeSpace - (240 * density).toInt()
                    if (available < minScrollHeight) {
                        available = minScrollHeight
                    }
                    if (proportionalHeight < minScrollHeight) {
                        proportionalHeight = minScrollHeight
                    }
                    if (proportionalHeight <= maxScrollHeight) {
                        maxScrollHeight = proportionalHeight
                    }

                    if (maxScrollHeight <= available) {
                        available = maxScrollHeight
                    }

                    if (lpScroll.height != available || lpScroll.weight != 0f) {
                        lpScroll.height = available
                        lpScroll.weight = 0f
                        scrollView?.layoutParams = lpScroll
                    }
                } else {
                    // Restore scroll view to fill remaining space
                    if (lpScroll.height != 0 || lpScroll.weight != 1f) {
                        // Zero height with weight 1 lets the LinearLayout hand the scroll view
                        // whatever space is left.
                        lpScroll.height = 0
                        lpScroll.weight = 1f
                        scrollView?.layoutParams = lpScroll
                    }
                }
            }
        } catch (_: Exception) {
        }

        // Reset the stored offset once the keyboard is hidden
        if (imeHeight == 0) {
            activity.keyboardOffset = 0
        }
        return insets
    }
}
