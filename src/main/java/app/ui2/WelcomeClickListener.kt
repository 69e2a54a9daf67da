/*
 * Click listener for WelcomeActivity. Every tag value, 0 or any other, calls navigateToMain.
 */
package app.ui2

import android.view.View
import dorvaren.app.WelcomeActivity

class WelcomeClickListener(private val activity: WelcomeActivity, private val tag: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (tag) {
            0 -> activity.navigateToMain()
            else -> activity.navigateToMain()
        }
    }
}
