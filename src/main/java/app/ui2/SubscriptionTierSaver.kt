/*
 * Writes the chosen tier's name to the manager's secure preferences. It then resets the video
 * count when moving off the free tier and refreshes the subscription status.
 */
package app.ui2

import android.util.Log

/**
 * Encrypted storage of the active subscription tier, plus a sync with RevenueCat.
 */
class SubscriptionTierSaver(private val manager: SubscriptionManager, private val tier: Plan) {
    suspend fun save() {
        val storage = manager.secureStorage
        storage.prefs.edit().putString("encrypted_subscription_tier", tier.name).apply()
        Log.d("SecureSubscriptionStorage", "Subscription tier stored securely: ${tier.label}")
        // This check runs before the refresh, so the state still shows the old tier.
        if (tier != Plan.FREE && manager.subscriptionState.value.tier == Plan.FREE) {
            Log.d("SubscriptionManager", "Detected upgrade from Free to ${tier.label}, resetting video count")
            manager.resetVideoCount()
        }
        manager.refreshSubscriptionStatus()
        Log.d("SubscriptionManager", "Synced with RevenueCat - tier: ${tier.label}")
    }
}
