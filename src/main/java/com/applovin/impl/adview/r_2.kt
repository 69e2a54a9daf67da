package com.applovin.impl.adview

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View

/**
 * App code under the name the style panel uses (not AppLovin's). On the panel's Edit tab a drag
 * inside its scroll area stays with it (the parent panel does not take the gesture over), so the
 * text field's sheet scrolls. The touch is not consumed.
 */
class r_2(@Suppress("unused") private val kind: Int) : View.OnTouchListener {
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        view.parent?.requestDisallowInterceptTouchEvent(event.actionMasked != MotionEvent.ACTION_UP)
        return false
    }
}
