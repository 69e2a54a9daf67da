package dorvaren.app.config

import com.google.gson.annotations.SerializedName as b_2

/**
 * Every field defaults to null, so an absent value stays distinct from false.
 */
data class ServerAdTriggerConfig(
    @b_2("enabled")
    val enabled: Boolean? = null,
    @b_2("showUpgradeBefore")
    val showUpgradeBefore: Boolean? = null,
    @b_2("showUpgradeAfter")
    val showUpgradeAfter: Boolean? = null,
    @b_2("adType")
    val adType: String? = null
)
