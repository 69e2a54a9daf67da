package dorvaren.app.config

import com.google.gson.annotations.SerializedName as b_2

/**
 * All fields default to null, so an empty object still builds, adTriggers included.
 */
data class ServerAppLovinConfig(
    @b_2("sdkKey")
    val sdkKey: String? = null,
    @b_2("interstitialAdUnitId")
    val interstitialAdUnitId: String? = null,
    @b_2("rewardedAdUnitId")
    val rewardedAdUnitId: String? = null,
    @b_2("isEnabled")
    val isEnabled: Boolean? = null,
    @b_2("adTriggers")
    val adTriggers: ServerAdTriggersConfig? = null
)
