/*
 * Collects the server's ad rules: four named triggers, each a ServerAdTriggerConfig, plus
 * cooldown, per-session cap and free-user settings.
 */
package dorvaren.app.config

import com.google.gson.annotations.SerializedName

/**
 * Every field defaults to null, so a missing trigger or limit arrives as null and callers must
 * choose their own fallback.
 */
data class ServerAdTriggersConfig(
    @SerializedName("projectTap")
    val projectTap: ServerAdTriggerConfig? = null,
    @SerializedName("freeExport")
    val freeExport: ServerAdTriggerConfig? = null,
    @SerializedName("afterTranscription")
    val afterTranscription: ServerAdTriggerConfig? = null,
    @SerializedName("firstVideo")
    val firstVideo: ServerAdTriggerConfig? = null,
    @SerializedName("interstitialCooldownSeconds")
    val interstitialCooldownSeconds: Int? = null,
    @SerializedName("maxAdsPerSession")
    val maxAdsPerSession: Int? = null,
    @SerializedName("onlyForFreeUsers")
    val onlyForFreeUsers: Boolean? = null
)
