/*
 * AppLovin ad settings: SDK key, interstitial and rewarded ad unit ids, an enabled flag, and the
 * trigger rules nested in AdTriggersConfig.
 */
package dorvaren.app.config

import com.google.gson.annotations.SerializedName

data class AppLovinConfig(
    @SerializedName("sdkKey") val sdkKey: String,
    @SerializedName("interstitialAdUnitId") val interstitialAdUnitId: String,
    @SerializedName("rewardedAdUnitId") val rewardedAdUnitId: String,
    @SerializedName("isEnabled") val isEnabled: Boolean,
    @SerializedName("adTriggers") val adTriggers: AdTriggersConfig
)
