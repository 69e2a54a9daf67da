/*
 * Holds subscription settings filled from JSON by Gson, with each @field:SerializedName key
 * matching its property name, so renaming a property leaves the JSON key unchanged.
 */
package dorvaren.app.config

import com.google.gson.annotations.SerializedName

/**
 * Only productIds is nullable, and the three video limits are kept as separate Int fields.
 */
data class SubscriptionConfig(
    @field:SerializedName("revenueCatApiKey") val revenueCatApiKey: String,
    @field:SerializedName("freeVideoLimit") val freeVideoLimit: Int,
    @field:SerializedName("proVideoLimit") val proVideoLimit: Int,
    @field:SerializedName("unlimitedVideoLimit") val unlimitedVideoLimit: Int,
    @field:SerializedName("paywallOffering") val paywallOffering: String,
    @field:SerializedName("paywallTheme") val paywallTheme: String,
    @field:SerializedName("allowUpgrades") val allowUpgrades: Boolean,
    @field:SerializedName("productIds") val productIds: ProductIds?
)
