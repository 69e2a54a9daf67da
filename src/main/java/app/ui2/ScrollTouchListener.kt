/*
 * Claims a touch gesture for the view by asking its parent not to intercept, and gives the gesture
 * back when the finger lifts.
 */
package app.ui2

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View

/**
 * The style panel's scroll touch listener. On the panel's Edit tab a drag inside its scroll area
 * stays with it (the parent panel does not take the gesture over), so the text field's sheet
 * scrolls. The touch is not consumed.
 */
class ScrollTouchListener(@Suppress("unused") private val kind: Int) : View.OnTouchListener {
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        // The flag is true on DOWN and MOVE and false on UP; ViewGroup passes it up the whole
        // ancestor chain.
        view.parent?.requestDisallowInterceptTouchEvent(event.actionMasked != MotionEvent.ACTION_UP)
        return false
    }
}
