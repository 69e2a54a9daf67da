/*
 * Forwards AppLovin MAX rewarded-ad events into the shared state of AppLovinAdManager: the ready
 * flag, the loading flag, the session ad count, the last-ad timestamp and the one-shot callbacks
 * that the caller of showAd set. Load success and load failure end the loading state. A display
 * failure and a hidden ad both start a new load, but a load failure does not. Each path that ends
 * a request fires at most one of the caller's callbacks and then drops them.
 */
package app.ui2

import android.util.Log
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener

class AppLovinRewardedListener(
    private val adManager: AppLovinAdManager
) : MaxRewardedAdListener {
    override fun onAdClicked(maxAd: MaxAd) {
        Log.d("AppLovinAdManager", "Rewarded ad clicked")
    }

    /**
     * The caller's unavailable callback runs before all three callbacks are set to null, so a
     * later event for the same request cannot fire them again; then a new ad is loaded.
     */
    override fun onAdDisplayFailed(maxAd: MaxAd, maxError: MaxError) {
        Log.e("AppLovinAdManager", "Rewarded ad failed to display: ${maxError.message}")
        with(adManager) {
            rewardedReady = false
            onAdUnavailable?.invoke()
            onAdShown = null
            onAdUnavailable = null
            onAdClosed = null
            loadRewardedAd()
        }
    }

    override fun onAdDisplayed(maxAd: MaxAd) {
        Log.d("AppLovinAdManager", "Rewarded ad displayed")
        with(adManager) {
            // The count and timestamp are updated before onAdShown runs, so that callback already
            // sees the new values.
            adsShownThisSession++
            lastAdTimeMs = System.currentTimeMillis()
            onAdShown?.invoke()
        }
    }

    override fun onAdHidden(maxAd: MaxAd) {
        Log.d("AppLovinAdManager", "Rewarded ad hidden - will load next ad")
        with(adManager) {
            // onAdClosed is invoked before clearCallbacks and the reload, so the caller learns of
            // the close before its callbacks are dropped.
            rewardedReady = false
            onAdClosed?.invoke()
            clearCallbacks()
            loadRewardedAd()
        }
    }

    /**
     * No reload is started here, so rewardedReady stays false until something else calls
     * loadRewardedAd.
     */
    override fun onAdLoadFailed(adUnitId: String, maxError: MaxError) {
        Log.e("AppLovinAdManager", "Rewarded ad failed to load: ${maxError.message}")
        with(adManager) {
            rewardedReady = false
            _isLoadingAd.value = false
            onAdUnavailable?.invoke()
            onAdShown = null
            onAdUnavailable = null
            onAdClosed = null
        }
    }

    override fun onAdLoaded(maxAd: MaxAd) {
        Log.d("AppLovinAdManager", "Rewarded ad loaded")
        with(adManager) {
            rewardedReady = true
            _isLoadingAd.value = false
        }
    }

    /**
     * The reward is only logged; no callback on the manager fires for it.
     */
    override fun onUserRewarded(maxAd: MaxAd, maxReward: MaxReward) {
        Log.d("AppLovinAdManager", "User rewarded: ${maxReward.amount} ${maxReward.label}")
    }
}
