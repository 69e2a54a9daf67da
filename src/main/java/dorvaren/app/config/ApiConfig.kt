/*
 * Network settings read by Gson; timeout has no annotation, so Gson matches it by its own field
 * name.
 */
package dorvaren.app.config

import com.google.gson.annotations.SerializedName

data class ApiConfig(
    @SerializedName("baseURL") val baseURL: String,
    @SerializedName("alternativeUrl") val alternativeUrl: String?,
    val timeout: Int,
    @SerializedName("retryAttempts") val retryAttempts: Int,
    @SerializedName("pollInterval") val pollInterval: Double
)
