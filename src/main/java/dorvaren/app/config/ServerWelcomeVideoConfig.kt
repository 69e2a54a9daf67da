package dorvaren.app.config

import com.google.gson.annotations.SerializedName

/**
 * Welcome video configuration.
 */
data class ServerWelcomeVideoConfig(
    @SerializedName("url")
    val url: String? = null,
    @SerializedName("fullWidth")
    val fullWidth: Boolean? = null,
    @SerializedName("cornerRadiusDp")
    val cornerRadiusDp: Int? = null,
)
