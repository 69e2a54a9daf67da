/*
 * Packages a keyboard request as a Runnable so that it can be posted to a view.
 */
package app.view

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

/** Posted when a text field gains focus: shows the soft keyboard for it. */
class ViewRunnable(private val view: View, @Suppress("unused") private val kind: Int) : Runnable {
    override fun run() {
        // as? turns a missing or unexpected service into null, and then the safe call below skips
        // the request.
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }
}
