/*
 * Settings for one ad trigger, which Gson reads from the JSON keys named in each SerializedName
 * annotation.
 */
package dorvaren.app.config

import com.google.gson.annotations.SerializedName

data class AdTriggerConfig(
    @SerializedName("enabled") val enabled: Boolean,
    @SerializedName("showUpgradeBefore") val showUpgradeBefore: Boolean,
    @SerializedName("showUpgradeAfter") val showUpgradeAfter: Boolean,
    @SerializedName("adType") val adType: String
)
