/*
 * Loads and shows AppLovin MAX interstitial and rewarded ads, gated by the remote config, the
 * user's plan, a per-session count and a cooldown. initialize() must run after the AppLovin SDK is
 * initialized. It creates each ad whose unit ID is set, attaches a listener and starts the first
 * load. The listeners set the readiness flags and the shared isLoadingAd flow, count displays, and
 * reload after an ad is hidden. showAd checks shouldShowAd, picks the ad type from the trigger's
 * config, and stores the caller's callbacks in fields that both listeners invoke later, so the
 * callbacks from the latest successful show are the ones that fire.
 */
package app.ui2

import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.sdk.AppLovinSdk

import io.sentry.android.core.SentryLogcatAdapter

import dorvaren.app.config.AppLovinConfig
import dorvaren.app.config.ConfigRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AppLovinAdManager(
    private val context: Context,
    val configRepository: ConfigRepository,
    private val subscriptionManager: SubscriptionManager
) {

    /**
     * Both stay null until initialize runs with ads enabled and that unit ID set. While null, load
     * calls do nothing and show calls report the ad as unavailable.
     */
    private var interstitialAd: MaxInterstitialAd? = null
    private var rewardedAd: MaxRewardedAd? = null
    /**
     * Each flag is true only from onAdLoaded until the ad is hidden, fails to display or fails a
     * later load. The show methods and the load guards read it.
     */
    internal var interstitialReady = false
    internal var rewardedReady = false

    // Session tracking
    internal var adsShownThisSession = 0
    /**
     * Epoch millis of the last display. At 0 the cooldown check passes, because the current time
     * minus 0 is far larger than any cooldown.
     */
    internal var lastAdTimeMs = 0L

    /**
     * One flag for both ad types. A load of either type sets it, and either listener's load result
     * or either timeout clears it.
     */
    internal val _isLoadingAd = MutableStateFlow(false)
    val isLoadingAd: StateFlow<Boolean> = _isLoadingAd.asStateFlow()

    /**
     * These are set only when an ad is about to show and are called later from the listeners. They
     * keep their value until the next show or until clearCallbacks.
     */
    internal var onAdShown: (() -> Unit)? = null
    internal var onAdUnavailable: (() -> Unit)? = null
    internal var onAdClosed: (() -> Unit)? = null

    fun initialize() {
        try {
            // The config is read once here, so the ad objects and listeners created below do not
            // change with later config updates.
            val config = configRepository.currentConfig.value.appLovin

            if (!config.isEnabled) {
                Log.d(TAG, "AppLovin ads disabled")
                return
            }

            // Check if AppLovin SDK is initialized
            val sdk = AppLovinSdk.getInstance(context)
            // Returns without creating any ad, and nothing in this class calls initialize again.
            if (!sdk.isInitialized) {
                SentryLogcatAdapter.w(TAG, "AppLovin SDK not initialized yet")
                return
            }

            // Check if we're in debug mode based on ApplicationInfo
            val debugMode = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

            // Initialize interstitial ad
            if (config.interstitialAdUnitId.isNotEmpty()) {
                // Debug mode only changes the log text; the same unit ID is used either way.
                val modeStr = if (debugMode) "(DEBUG MODE)" else "(RELEASE MODE)"
                Log.d(TAG, "Initializing interstitial ad with unit ID: ${config.interstitialAdUnitId} $modeStr")
                interstitialAd = MaxInterstitialAd(config.interstitialAdUnitId, context).apply {
                    setListener(object : MaxAdListener {
                        override fun onAdLoaded(ad: MaxAd) {
                            Log.d(TAG, "Interstitial ad loaded")
                            interstitialReady = true
                            _isLoadingAd.value = false
                        }

                        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                            Log.e(TAG, "Interstitial ad failed to load: ${error.message}")
                            interstitialReady = false
                            _isLoadingAd.value = false
                        }

                        override fun onAdDisplayed(ad: MaxAd) {
                            Log.d(TAG, "Interstitial ad displayed")
                            // The count and the time change when the ad is displayed, not when it
                            // is requested, so a failed display does not use up maxAdsPerSession
                            // or start the cooldown.
                            adsShownThisSession++
                            lastAdTimeMs = System.currentTimeMillis()
                            onAdShown?.invoke()
                        }

                        override fun onAdHidden(ad: MaxAd) {
                            Log.d(TAG, "Interstitial ad hidden")
                            // The flag must be cleared before the reload, or the
                            // !interstitialReady guard in loadInterstitialAd would skip the load.
                            // The caller's onAdClosed runs before the reload starts.
                            interstitialReady = false
                            onAdClosed?.invoke()
                            // Reload for next time
                            loadInterstitialAd()
                        }

                        override fun onAdClicked(ad: MaxAd) {
                            Log.d(TAG, "Interstitial ad clicked")
                        }

                        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
                            Log.e(TAG, "Interstitial ad display failed: ${error.message}")
                            // No reload happens here. The next showInterstitialAd call finds the
                            // ad not ready and starts the load in its else branch.
                            interstitialReady = false
                            onAdUnavailable?.invoke()
                        }
                    })
                }

                // Load the ad
                loadInterstitialAd()
            }

            // Initialize rewarded ad
            if (config.rewardedAdUnitId.isNotEmpty()) {
                val modeStr = if (debugMode) "(DEBUG MODE)" else "(RELEASE MODE)"
                Log.d(TAG, "Initializing rewarded ad with unit ID: ${config.rewardedAdUnitId} $modeStr")
                // The rewarded ad comes from getInstance, while the interstitial is built with its
                // constructor.
                rewardedAd = MaxRewardedAd.getInstance(config.rewardedAdUnitId, context).apply {
                    setListener(object : MaxRewardedAdListener {
                        override fun onAdLoaded(ad: MaxAd) {
                            Log.d(TAG, "Rewarded ad loaded")
                            rewardedReady = true
                            _isLoadingAd.value = false
                        }

                        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                            Log.e(TAG, "Rewarded ad failed to load: ${error.message}")
                            rewardedReady = false
                            _isLoadingAd.value = false
                        }

                        override fun onAdDisplayed(ad: MaxAd) {
                            Log.d(TAG, "Rewarded ad displayed")
                            // Like the interstitial listener, this tells the caller through onAdShown.
                            adsShownThisSession++
                            lastAdTimeMs = System.currentTimeMillis()
                            onAdShown?.invoke()
                        }

                        override fun onAdHidden(ad: MaxAd) {
                            Log.d(TAG, "Rewarded ad hidden")
                            // Same order as the interstitial: clear the flag, tell the caller,
                            // then reload.
                            rewardedReady = false
                            onAdClosed?.invoke()
                            // Reload for next time
                            loadRewardedAd()
                        }

                        override fun onAdClicked(ad: MaxAd) {
                            Log.d(TAG, "Rewarded ad clicked")
                        }

                        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
                            Log.e(TAG, "Rewarded ad display failed: ${error.message}")
                            rewardedReady = false
                            onAdUnavailable?.invoke()
                        }

                        override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
                        }
                    })
                }

                // Load the ad
                loadRewardedAd()
            }

        } catch (e: Exception) {
            SentryLogcatAdapter.e(TAG, "Error initializing ads", e)
        }
    }

    fun loadInterstitialAd() {
        try {
            val config = configRepository.currentConfig.value.appLovin
            if (!config.isEnabled) return

            // Each call made while not ready sends a new loadAd request and starts its own 30 s
            // timer, even if a load is already in progress.
            if (!interstitialReady) {
                _isLoadingAd.value = true
                interstitialAd?.loadAd()
                Log.d(TAG, "Loading interstitial ad...")

                // If no result arrives within 30000 ms, this clears the loading flag so a UI
                // watching isLoadingAd stops waiting. The ad can still load later and set the flag
                // to ready.
                CoroutineScope(Dispatchers.Main).launch {
                    delay(30000)
                    if (_isLoadingAd.value && !interstitialReady) {
                        _isLoadingAd.value = false
                        SentryLogcatAdapter.w(TAG, "Interstitial ad loading timeout")
                    }
                }
            }
        } catch (e: Exception) {
            SentryLogcatAdapter.e(TAG, "Error loading interstitial ad", e)
            // A thrown error clears the flag at once instead of leaving it for the timer.
            _isLoadingAd.value = false
        }
    }

    fun loadRewardedAd() {
        try {
            val config = configRepository.currentConfig.value.appLovin
            if (!config.isEnabled) return

            if (!rewardedReady) {
                _isLoadingAd.value = true
                rewardedAd?.loadAd()
                Log.d(TAG, "Loading rewarded ad...")

                CoroutineScope(Dispatchers.Main).launch {
                    delay(30000)
                    if (_isLoadingAd.value && !rewardedReady) {
                        _isLoadingAd.value = false
                        SentryLogcatAdapter.w(TAG, "Rewarded ad loading timeout")
                    }
                }
            }
        } catch (e: Exception) {
            SentryLogcatAdapter.e(TAG, "Error loading rewarded ad", e)
            _isLoadingAd.value = false
        }
    }

    /**
     * The checks run in order and the first one that fails returns false: enabled, plan, session
     * limit, cooldown, then the trigger's own flag.
     */
    fun shouldShowAd(trigger: String, config: AppLovinConfig): Boolean {
        // Check if ads are enabled
        if (!config.isEnabled) {
            Log.d(TAG, "Ads disabled in config")
            return false
        }

        // Check if ads should be ad-free for subscribers
        if (config.adTriggers.onlyForFreeUsers &&
            subscriptionManager.subscriptionState.value.tier != Plan.FREE) {
            Log.d(TAG, "User is subscribed, not showing ad")
            return false
        }

        // Check session limit
        if (adsShownThisSession >= config.adTriggers.maxAdsPerSession) {
            Log.d(TAG, "Max ads per session reached: $adsShownThisSession")
            return false
        }

        // Check cooldown between ads
        val timeSinceLastAd = System.currentTimeMillis() - lastAdTimeMs
        // The cooldown applies to rewarded ads too. Example: with 60 s, cooldownMs is 60000; if
        // the last ad was 45000 ms ago, 45000 < 60000 and the ad is refused.
        val cooldownMs = config.adTriggers.interstitialCooldownSeconds * 1000L
        if (timeSinceLastAd < cooldownMs) {
            Log.d(TAG, "Ad cooldown active. Time since last: ${timeSinceLastAd}ms, cooldown: ${cooldownMs}ms")
            return false
        }

        // Check if this specific trigger is enabled
        val triggerConfig = when (trigger) {
            "afterTranscription" -> config.adTriggers.afterTranscription
            "firstVideo" -> config.adTriggers.firstVideo
            "freeExport" -> config.adTriggers.freeExport
            "projectTap" -> config.adTriggers.projectTap
            else -> {
                SentryLogcatAdapter.w(TAG, "Unknown trigger: $trigger")
                return false
            }
        }

        if (!triggerConfig.enabled) {
            Log.d(TAG, "Trigger '$trigger' is disabled")
            return false
        }

        return true
    }

    /**
     * When no ad is shown, onAdUnavailable is called directly. When an ad is shown, the three
     * callbacks are stored and later run from the ad listeners.
     */
    fun showAd(
        activity: Activity,
        trigger: String,
        onAdShown: (() -> Unit)? = null,
        onAdUnavailable: (() -> Unit)? = null,
        onAdClosed: (() -> Unit)? = null
    ) {
        try {
            val config = configRepository.currentConfig.value.appLovin

            if (!shouldShowAd(trigger, config)) {
                Log.d(TAG, "Ad should not be shown for trigger: $trigger")
                onAdUnavailable?.invoke()
                return
            }

            // The trigger is looked up again here only to read adType. shouldShowAd already
            // refused unknown names against this same config.
            val triggerConfig = when (trigger) {
                "afterTranscription" -> config.adTriggers.afterTranscription
                "firstVideo" -> config.adTriggers.firstVideo
                "freeExport" -> config.adTriggers.freeExport
                "projectTap" -> config.adTriggers.projectTap
                else -> {
                    SentryLogcatAdapter.w(TAG, "Unknown trigger: $trigger")
                    onAdUnavailable?.invoke()
                    return
                }
            }

            // Route to appropriate ad type
            when (triggerConfig.adType) {
                "interstitial" -> showInterstitialAd(activity, trigger, onAdShown, onAdUnavailable, onAdClosed)
                "rewarded" -> showRewardedAd(activity, trigger, onAdShown, onAdUnavailable, onAdClosed)
                else -> {
                    // Any adType other than "interstitial" or "rewarded" falls back to an
                    // interstitial.
                    SentryLogcatAdapter.w(TAG, "Unknown ad type: ${triggerConfig.adType}, defaulting to interstitial")
                    showInterstitialAd(activity, trigger, onAdShown, onAdUnavailable, onAdClosed)
                }
            }

        } catch (e: Exception) {
            SentryLogcatAdapter.e(TAG, "Error showing ad", e)
            // Any exception while routing is reported to the caller as unavailable.
            onAdUnavailable?.invoke()
        }
    }

    private fun showInterstitialAd(
        activity: Activity,
        trigger: String,
        onAdShown: (() -> Unit)?,
        onAdUnavailable: (() -> Unit)?,
        onAdClosed: (() -> Unit)?
    ) {
        if (interstitialReady && interstitialAd != null) {
            Log.d(TAG, "Showing interstitial ad for trigger: $trigger")

            // The callbacks are stored only on this path. The not-ready path calls the
            // onAdUnavailable argument without storing anything.
            this.onAdShown = onAdShown
            this.onAdUnavailable = onAdUnavailable
            this.onAdClosed = onAdClosed

            interstitialAd?.showAd(activity)
        } else {
            Log.d(TAG, "Interstitial ad not ready")
            // A load is started here so that a later request can succeed, and the caller is told
            // about this one right away.
            loadInterstitialAd() // Try to load for next time
            onAdUnavailable?.invoke()
        }
    }

    private fun showRewardedAd(
        activity: Activity,
        trigger: String,
        onAdShown: (() -> Unit)?,
        onAdUnavailable: (() -> Unit)?,
        onAdClosed: (() -> Unit)?
    ) {
        if (rewardedReady && rewardedAd != null) {
            Log.d(TAG, "Showing rewarded ad for trigger: $trigger")

            this.onAdShown = onAdShown
            this.onAdUnavailable = onAdUnavailable
            this.onAdClosed = onAdClosed

            rewardedAd?.showAd(activity)
        } else {
            Log.d(TAG, "Rewarded ad not ready")
            // Same as the interstitial path: start a load for later and report this request as
            // unavailable.
            loadRewardedAd() // Try to load for next time
            onAdUnavailable?.invoke()
        }
    }

    /**
     * True if either ad type is loaded. It does not check the config, plan, session limit or
     * cooldown that shouldShowAd applies.
     */
    fun isAdReady(): Boolean {
        return (interstitialReady && interstitialAd != null) ||
               (rewardedReady && rewardedAd != null)
    }

    /**
     * After this the listeners still update the flags and counters but call back to no one.
     */
    fun clearCallbacks() {
        onAdShown = null
        onAdUnavailable = null
        onAdClosed = null
    }

    companion object {
        private const val TAG = "AppLovinAdManager"
    }
}
