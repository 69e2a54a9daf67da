/*
 * Runs the subscription check before project creation: it syncs with RevenueCat if a sync is
 * pending, refreshes the status, and opens the create-project dialog when checkVideoSelection
 * allows it. If anything fails, it retries with a refresh and a check, and falls back to showing
 * the dialog.
 */
package app.ui2

import android.util.Log
import dorvaren.app.MainActivity

internal class SubscriptionCheck(
    private val activity: MainActivity
) {
    suspend fun run() {
        try {
            if (activity.revenueCatManager.pendingSync.value) {
                // The flag is cleared before the sync, so a sync that throws is not tried again by
                // a later run.
                activity.revenueCatManager.setPendingSync(false)
                activity.subscriptionManager.syncWithRevenueCat()
            }
            activity.subscriptionManager.refreshSubscriptionStatus()
            if (activity.subscriptionManager.checkVideoSelection(activity)) {
                MainActivity.showCreateProjectDialog(activity)
            }
        } catch (e: Exception) {
            Log.w("MainActivity", "Error during subscription check: ${e.message}")
            // The fallback skips the RevenueCat sync. If even the refresh fails, the dialog is
            // shown anyway and the check stops.
            try {
                activity.subscriptionManager.refreshSubscriptionStatus()
            } catch (ex: Exception) {
                Log.e("MainActivity", "Fallback subscription check failed", ex)
                MainActivity.showCreateProjectDialog(activity)
                return
            }
            try {
                // This check has its own try, so a failure here still ends in the dialog being
                // shown.
                if (activity.subscriptionManager.checkVideoSelection(activity)) {
                    MainActivity.showCreateProjectDialog(activity)
                }
            } catch (ex: Exception) {
                Log.e("MainActivity", "Fallback subscription check failed", ex)
                MainActivity.showCreateProjectDialog(activity)
            }
        }
    }
}
