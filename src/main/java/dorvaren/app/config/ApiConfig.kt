package dorvaren.app.config

import com.google.gson.annotations.SerializedName as b_2

/**
 * alternativeUrl is the only field that may be absent, so callers must handle null.
 */
data class ApiConfig(
    @b_2("baseURL") val baseURL: String,
    @b_2("alternativeUrl") val alternativeUrl: String?,
    val timeout: Int,
    @b_2("retryAttempts") val retryAttempts: Int,
    @b_2("pollInterval") val pollInterval: Double
)
