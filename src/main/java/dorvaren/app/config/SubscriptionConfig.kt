package dorvaren.app.config

import com.google.gson.annotations.SerializedName as JsonName

/**
 * Every field is bound to the JSON key of the same name. productIds is the only nullable field, so
 * callers must handle its absence.
 */
data class SubscriptionConfig(
    @field:JsonName("revenueCatApiKey") val revenueCatApiKey: String,
    @field:JsonName("freeVideoLimit") val freeVideoLimit: Int,
    @field:JsonName("proVideoLimit") val proVideoLimit: Int,
    @field:JsonName("unlimitedVideoLimit") val unlimitedVideoLimit: Int,
    @field:JsonName("paywallOffering") val paywallOffering: String,
    @field:JsonName("paywallTheme") val paywallTheme: String,
    @field:JsonName("allowUpgrades") val allowUpgrades: Boolean,
    @field:JsonName("productIds") val productIds: ProductIds?
)
