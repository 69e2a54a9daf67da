/*
 * Carries the server's AppLovin settings: SDK key, two ad unit ids, an on/off flag and the nested
 * trigger rules.
 */
package dorvaren.app.config

import com.google.gson.annotations.SerializedName

/**
 * Each field defaults to null, so an empty block yields an instance with nothing set.
 */
data class ServerAppLovinConfig(
    @SerializedName("sdkKey")
    val sdkKey: String? = null,
    @SerializedName("interstitialAdUnitId")
    val interstitialAdUnitId: String? = null,
    @SerializedName("rewardedAdUnitId")
    val rewardedAdUnitId: String? = null,
    @SerializedName("isEnabled")
    val isEnabled: Boolean? = null,
    @SerializedName("adTriggers")
    val adTriggers: ServerAdTriggersConfig? = null
)
