package dorvaren.app.config

import com.google.gson.annotations.SerializedName

/**
 * Subscription configuration configurable via remote config.
 */
data class ServerSubscriptionConfig(
    @SerializedName("revenueCatApiKey")
    val revenueCatApiKey: String? = null,
    @SerializedName("freeVideoLimit")
    val freeVideoLimit: Int? = null,
    @SerializedName("proVideoLimit")
    val proVideoLimit: Int? = null,
    @SerializedName("unlimitedVideoLimit")
    val unlimitedVideoLimit: Int? = null,
    @SerializedName("paywallOffering")
    val paywallOffering: String? = null,
    @SerializedName("paywallTheme")
    val paywallTheme: String? = null,
    @SerializedName("allowUpgrades")
    val allowUpgrades: Boolean? = null,
    @SerializedName("productIds")
    val productIds: ProductIds? = null,
)
