package app.ui2

import android.util.Log
import io.sentry.android.core.SentryLogcatAdapter
import dorvaren.app.MainActivity
import dorvaren.app.getRevenueCatManager
import dorvaren.app.getSubscriptionManager

class SubscriptionRefresher(private val activity: MainActivity) {
    /** MainActivity's resume name for the refresh. */
    suspend fun run() = refresh()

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
            SentryLogcatAdapter.w("MainActivity", "Failed to refresh subscription data on resume: " + e.message)
        }
    }
}
