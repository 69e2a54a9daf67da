package dorvaren.app.config

import com.google.gson.annotations.SerializedName as b_2

/**
 * The four triggers share one cooldown, in seconds, and one cap on ads per session.
 */
data class AdTriggersConfig(
    @b_2("projectTap") val projectTap: AdTriggerConfig,
    @b_2("freeExport") val freeExport: AdTriggerConfig,
    @b_2("afterTranscription") val afterTranscription: AdTriggerConfig,
    @b_2("firstVideo") val firstVideo: AdTriggerConfig,
    @b_2("interstitialCooldownSeconds") val interstitialCooldownSeconds: Int,
    @b_2("maxAdsPerSession") val maxAdsPerSession: Int,
    @b_2("onlyForFreeUsers") val onlyForFreeUsers: Boolean
)
