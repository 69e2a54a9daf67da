/*
 * Refreshes subscription data through the activity's managers. Only when RevenueCat reports both
 * configured and ready does it load customer info without forcing a refresh and sync the
 * subscription manager. Any exception is logged as a warning and not rethrown.
 */
package app.ui2

import android.util.Log
import io.sentry.android.core.SentryLogcatAdapter
import dorvaren.app.MainActivity

class SubscriptionRefresher(private val activity: MainActivity) {
    suspend fun refresh() {
        try {
            if (activity.revenueCatManager.isConfiguredFlow.value &&
                activity.revenueCatManager.isReadyFlow.value
            ) {
                Log.d(
                    "MainActivity",
                    "🔄 Refreshing subscription data on resume"
                )
                activity.revenueCatManager.loadCustomerInfo(forceRefresh = false)
                activity.subscriptionManager.syncWithRevenueCat()
            } else {
                Log.d("MainActivity", "⏳ RevenueCat not yet initialized, skipping refresh")
            }
            // Runs whether or not the RevenueCat branch ran.
            activity.subscriptionManager.refreshSubscriptionStatus()
        } catch (e: Exception) {
            SentryLogcatAdapter.w("MainActivity", "Failed to refresh subscription data on resume: " + e.message)
        }
    }
}
