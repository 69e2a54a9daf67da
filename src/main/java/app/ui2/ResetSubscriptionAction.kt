/*
 * Resets subscription data through the activity's manager and reports the outcome in a short
 * toast. On a failure it shows the exception message and returns before the success toast.
 */
package app.ui2

import android.widget.Toast

import dorvaren.app.MainActivity

class ResetSubscriptionAction(private val activity: MainActivity) {
    suspend fun reset() {
        try {
            activity.subscriptionManager.resetSubscriptionData()
        } catch (e: Exception) {
            Toast.makeText(
                activity,
                "Reset failed: ${e.message}",
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        try {
            Toast.makeText(activity, "Subscription data reset", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(
                activity,
                "Reset failed: ${e.message}",
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
