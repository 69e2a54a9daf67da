package app.ui2

import android.util.Log
import io.sentry.android.core.SentryLogcatAdapter
import dorvaren.app.MainActivity

class SubscriptionRefresher(private val activity: MainActivity) {
    suspend fun refresh() {
        try {
            // Both flags must be set before customer info is fetched or synced.
            if (activity.getRevenueCatManager().isConfigured.value &&
                activity.getRevenueCatManager().isReady.value
            ) {
                Log.d(
                    "MainActivity",
                    "🔄 Refreshing subscription data on resume"
                )
                activity.getRevenueCatManager().refreshCustomerInfo(fetchPolicy = false)
                activity.getSubscriptionManager().syncWithRevenueCat()
            } else {
                Log.d("MainActivity", "⏳ RevenueCat not yet initialized, skipping refresh")
            }
            // Runs whether or not the RevenueCat refresh above ran.
            activity.getSubscriptionManager().refreshSubscriptionStatus()
        } catch (e: Exception) {
            // Failures are logged and swallowed so resume continues.
            SentryLogcatAdapter.r("MainActivity", "Failed to refresh subscription data on resume: " + e.message)
        }
    }
}
