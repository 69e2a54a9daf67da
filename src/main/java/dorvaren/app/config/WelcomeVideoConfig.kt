package dorvaren.app.config

import com.google.gson.annotations.SerializedName

/**
 * Welcome video configuration
 */
data class WelcomeVideoConfig(
    @field:SerializedName("url") val url: String,
    @field:SerializedName("fullWidth") val fullWidth: Boolean,
    @field:SerializedName("cornerRadiusDp") val cornerRadiusDp: Int
)
