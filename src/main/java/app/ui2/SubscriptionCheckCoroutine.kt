/*
 * Checks the subscription state for the activity, syncing with RevenueCat first only when a
 * pending-sync flag is set, then refreshing status and showing the create-project dialog when
 * checkVideoSelection returns true. If any step throws, it refreshes and checks once more without
 * syncing. If that also throws, the dialog is shown anyway.
 */
package app.ui2

import io.sentry.android.core.SentryLogcatAdapter
import dorvaren.app.MainActivity

suspend fun MainActivity.subscriptionCheckCoroutine() {
    try {
        // Check if we need to sync with RevenueCat
        val needsSync = revenueCatManager.pendingSync.value

        if (needsSync) {
            // The flag is cleared before syncing, so a sync that throws leaves it false.
            revenueCatManager.setPendingSync(false)
            subscriptionManager.syncWithRevenueCat()
        }
        subscriptionManager.refreshSubscriptionStatus()

        // Check if we should show create project dialog
        if (subscriptionManager.checkVideoSelection(this@subscriptionCheckCoroutine)) {
            MainActivity.showCreateProjectDialog(this@subscriptionCheckCoroutine)
        }
    } catch (e: Exception) {
        SentryLogcatAdapter.w("MainActivity", "Error during subscription check: ${e.message}")
        try {
            subscriptionManager.refreshSubscriptionStatus()

            if (subscriptionManager.checkVideoSelection(this@subscriptionCheckCoroutine)) {
                MainActivity.showCreateProjectDialog(this@subscriptionCheckCoroutine)
            }
        } catch (fallbackException: Exception) {
            SentryLogcatAdapter.e(
                "MainActivity",
                "Fallback subscription check failed",
                fallbackException
            )
            // Both attempts failed, so the dialog opens without the selection check.
            MainActivity.showCreateProjectDialog(this@subscriptionCheckCoroutine)
        }
    }
}
