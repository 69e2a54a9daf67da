/*
 * An extension on AppLovinAdManager that waits ten seconds and then, if a load is still flagged
 * but no rewarded ad is ready, clears _isLoadingAd and logs a warning through Sentry's logcat
 * adapter.
 */
package app.ui2

import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.coroutines.delay

/**
 * Sets a timeout for rewarded ad loading.
 * If the ad doesn't load within the timeout period, stop the loading state.
 */
suspend fun AppLovinAdManager.rewardedAdLoadingTimeout() {
    // If the calling coroutine is cancelled during this wait, the function ends without checking.
    delay(10000) // 10 seconds timeout

    // Only a load still pending with no rewarded ad ready is cut off; finished loads are left
    // untouched.
    if (_isLoadingAd.value && !rewardedReady) {
        SentryLogcatAdapter.w("AppLovinAdManager", "Rewarded ad loading timeout - stopping loading state")
        _isLoadingAd.value = false
    }
}
