package dorvaren.app.config

import com.google.gson.annotations.SerializedName as JsonName

/**
 * Type, colors and actionURL are kept as raw strings and not checked here. dismissible and
 * forceUpgrade are separate flags, and nothing here stops both being set.
 */
data class TakeoverConfig(
    @field:JsonName("isEnabled") val isEnabled: Boolean,
    @field:JsonName("type") val type: String,
    @field:JsonName("title") val title: String,
    @field:JsonName("message") val message: String,
    @field:JsonName("actionButtonText") val actionButtonText: String,
    @field:JsonName("cancelButtonText") val cancelButtonText: String,
    @field:JsonName("actionURL") val actionURL: String,
    @field:JsonName("backgroundColor") val backgroundColor: String,
    @field:JsonName("textColor") val textColor: String,
    @field:JsonName("buttonColor") val buttonColor: String,
    @field:JsonName("dismissible") val dismissible: Boolean,
    @field:JsonName("forceUpgrade") val forceUpgrade: Boolean
)
