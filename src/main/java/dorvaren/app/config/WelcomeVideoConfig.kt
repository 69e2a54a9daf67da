package dorvaren.app.config

import com.google.gson.annotations.SerializedName as JsonName

/**
 * Welcome video configuration
 */
data class WelcomeVideoConfig(
    @field:JsonName("url") val url: String,
    @field:JsonName("fullWidth") val fullWidth: Boolean,
    @field:JsonName("cornerRadiusDp") val cornerRadiusDp: Int
)
