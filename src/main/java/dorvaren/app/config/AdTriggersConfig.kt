/*
 * Groups the settings of four ad triggers with limits that span a session: a cooldown in seconds
 * between interstitials, a cap on ads per session, and a flag limiting ads to free users; Gson
 * fills every field from its annotated key.
 */
package dorvaren.app.config

import com.google.gson.annotations.SerializedName

data class AdTriggersConfig(
    @SerializedName("projectTap") val projectTap: AdTriggerConfig,
    @SerializedName("freeExport") val freeExport: AdTriggerConfig,
    @SerializedName("afterTranscription") val afterTranscription: AdTriggerConfig,
    @SerializedName("firstVideo") val firstVideo: AdTriggerConfig,
    @SerializedName("interstitialCooldownSeconds") val interstitialCooldownSeconds: Int,
    @SerializedName("maxAdsPerSession") val maxAdsPerSession: Int,
    @SerializedName("onlyForFreeUsers") val onlyForFreeUsers: Boolean
)
