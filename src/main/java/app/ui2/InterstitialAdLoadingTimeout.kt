/*
 * Limits how long AppLovinAdManager reports an interstitial load as in progress: after a
 * ten-second wait it clears _isLoadingAd unless an interstitial became ready.
 */
package app.ui2

import android.util.Log
import kotlinx.coroutines.delay

internal class InterstitialAdLoadingTimeout(
    private val adManager: AppLovinAdManager
) {
    suspend fun run() {
        // After 10 seconds, a load still pending with no interstitial ready stops reporting as
        // loading.
        delay(10000L)
        // If the coroutine is cancelled during the wait, this check never runs.
        if (adManager._isLoadingAd.value && !adManager.interstitialReady) {
            Log.w("AppLovinAdManager", "Ad loading timeout - stopping loading state")
            adManager._isLoadingAd.value = false
        }
    }
}
