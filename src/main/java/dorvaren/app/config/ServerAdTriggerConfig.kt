/*
 * Describes one ad trigger as the server sends it; every field is nullable and defaults to null.
 */
package dorvaren.app.config

import com.google.gson.annotations.SerializedName

data class ServerAdTriggerConfig(
    @SerializedName("enabled")
    val enabled: Boolean? = null,
    @SerializedName("showUpgradeBefore")
    val showUpgradeBefore: Boolean? = null,
    @SerializedName("showUpgradeAfter")
    val showUpgradeAfter: Boolean? = null,
    @SerializedName("adType")
    val adType: String? = null
)
