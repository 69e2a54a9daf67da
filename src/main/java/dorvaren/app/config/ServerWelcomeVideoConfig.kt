package dorvaren.app.config

import com.google.gson.annotations.SerializedName as JsonName

/**
 * Welcome video configuration.
 */
data class ServerWelcomeVideoConfig(
    @JsonName("url")
    val url: String? = null,
    @JsonName("fullWidth")
    val fullWidth: Boolean? = null,
    @JsonName("cornerRadiusDp")
    val cornerRadiusDp: Int? = null,
)
