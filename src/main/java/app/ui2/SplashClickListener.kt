/*
 * Handles a splash button by mode. Mode 0 retries the configuration load until retryCount reaches
 * maxRetries, then shows a final error with no retry offered; any other mode goes straight to
 * navigateNext.
 */
package app.ui2

import android.view.View
import dorvaren.app.SplashActivity

internal class SplashClickListener(
    private val activity: SplashActivity,
    private val mode: Int
) : View.OnClickListener {
    override fun onClick(v: View) = when (mode) {
        0 -> {
            // With maxRetries 3, a retryCount of 2 reloads and a count of 3 stops.
            if (activity.retryCount < activity.maxRetries) {
                activity.startLoading()
            } else {
                activity.runOnUiThread {
                    activity.showStatus("Maximum retry attempts reached")
                }
                activity.showError(
                    "Unable to load configuration after ${activity.maxRetries} attempts. You can continue with default settings.",
                    allowRetry = false
                )
            }
        }
        else -> activity.navigateNext()
    }
}
