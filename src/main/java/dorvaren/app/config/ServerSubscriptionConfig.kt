package dorvaren.app.config

import com.google.gson.annotations.SerializedName as JsonName

/**
 * Subscription configuration configurable via remote config.
 */
data class ServerSubscriptionConfig(
    @JsonName("revenueCatApiKey")
    val revenueCatApiKey: String? = null,
    @JsonName("freeVideoLimit")
    val freeVideoLimit: Int? = null,
    @JsonName("proVideoLimit")
    val proVideoLimit: Int? = null,
    @JsonName("unlimitedVideoLimit")
    val unlimitedVideoLimit: Int? = null,
    @JsonName("paywallOffering")
    val paywallOffering: String? = null,
    @JsonName("paywallTheme")
    val paywallTheme: String? = null,
    @JsonName("allowUpgrades")
    val allowUpgrades: Boolean? = null,
    @JsonName("productIds")
    val productIds: ProductIds? = null,
)
