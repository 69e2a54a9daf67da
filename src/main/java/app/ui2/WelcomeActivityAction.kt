/*
 * Serves as a no-argument callback; every action value, 0 or otherwise, animates the activity's
 * buttons.
 */
package app.ui2

import dorvaren.app.WelcomeActivity

internal class WelcomeActivityAction(
    private val activity: WelcomeActivity,
    private val action: Int
) : () -> Unit {
    override fun invoke() {
        when (action) {
            0 -> activity.animateButtons()
            else -> activity.animateButtons()
        }
    }
}
