package dorvaren.app.config

import com.google.gson.annotations.SerializedName as b_2

/**
 * adTriggers is required here, even when isEnabled is false.
 */
data class AppLovinConfig(
    @b_2("sdkKey") val sdkKey: String,
    @b_2("interstitialAdUnitId") val interstitialAdUnitId: String,
    @b_2("rewardedAdUnitId") val rewardedAdUnitId: String,
    @b_2("isEnabled") val isEnabled: Boolean,
    @b_2("adTriggers") val adTriggers: AdTriggersConfig
)
