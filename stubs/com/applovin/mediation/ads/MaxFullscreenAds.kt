// Stand-in for the AppLovin MAX SDK's interstitial and rewarded ads (com.applovin:applovin-sdk, not
// served; ad services are not rebuilt). loadAd() always "loads" an ad; showAd() displays it and the
// user closes it at once. Every event reaches the registered listener on the main looper, as the
// SDK delivers it.
package com.applovin.mediation.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener

abstract class MaxFullscreenAdStandIn internal constructor(val adUnitId: String) {
    private val main = Handler(Looper.getMainLooper())
    private var listener: MaxAdListener? = null
    private var loaded = false
    private val ad = object : MaxAd { override val adUnitId = this@MaxFullscreenAdStandIn.adUnitId }

    protected fun listen(listener: MaxAdListener?) { this.listener = listener }

    fun loadAd() {
        main.post {
            loaded = true
            listener?.onAdLoaded(ad)
        }
    }

    fun showAd(activity: Activity) {
        main.post {
            val l = listener
            if (!loaded || activity.isFinishing) {
                l?.onAdDisplayFailed(ad, object : MaxError { override val code = -23; override val message = "Ad not ready to show" })
                return@post
            }
            loaded = false
            l?.onAdDisplayed(ad)
            if (l is MaxRewardedAdListener) {
                l.onUserRewarded(ad, object : MaxReward { override val amount = 1; override val label = "reward" })
            }
            l?.onAdHidden(ad)
        }
    }
}

class MaxInterstitialAd(adUnitId: String, context: Context) : MaxFullscreenAdStandIn(adUnitId) {
    fun setListener(listener: MaxAdListener?) = listen(listener)
}

class MaxRewardedAd private constructor(adUnitId: String) : MaxFullscreenAdStandIn(adUnitId) {
    fun setListener(listener: MaxRewardedAdListener?) = listen(listener)

    companion object {
        private val instances = HashMap<String, MaxRewardedAd>()

        @JvmStatic
        fun getInstance(adUnitId: String, context: Context): MaxRewardedAd =
            synchronized(instances) { instances.getOrPut(adUnitId) { MaxRewardedAd(adUnitId) } }
    }
}
