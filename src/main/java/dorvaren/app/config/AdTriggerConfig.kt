package dorvaren.app.config

import com.google.gson.annotations.SerializedName as b_2

/**
 * The upgrade flags before and after are independent, so both may be true.
 */
data class AdTriggerConfig(
    @b_2("enabled") val enabled: Boolean,
    @b_2("showUpgradeBefore") val showUpgradeBefore: Boolean,
    @b_2("showUpgradeAfter") val showUpgradeAfter: Boolean,
    @b_2("adType") val adType: String
)
