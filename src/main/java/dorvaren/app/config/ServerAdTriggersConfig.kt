package dorvaren.app.config

import com.google.gson.annotations.SerializedName as b_2

/**
 * Each trigger and limit is nullable and defaults to null, so any subset may be omitted. Null
 * means unset, not zero or false.
 */
data class ServerAdTriggersConfig(
    @b_2("projectTap")
    val projectTap: ServerAdTriggerConfig? = null,
    @b_2("freeExport")
    val freeExport: ServerAdTriggerConfig? = null,
    @b_2("afterTranscription")
    val afterTranscription: ServerAdTriggerConfig? = null,
    @b_2("firstVideo")
    val firstVideo: ServerAdTriggerConfig? = null,
    @b_2("interstitialCooldownSeconds")
    val interstitialCooldownSeconds: Int? = null,
    @b_2("maxAdsPerSession")
    val maxAdsPerSession: Int? = null,
    @b_2("onlyForFreeUsers")
    val onlyForFreeUsers: Boolean? = null
)
