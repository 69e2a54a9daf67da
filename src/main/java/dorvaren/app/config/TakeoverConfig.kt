/*
 * Carries the text, button labels, action URL, color strings and flags of a takeover prompt,
 * filled from JSON by Gson through SerializedName keys that repeat each property name.
 */
package dorvaren.app.config

import com.google.gson.annotations.SerializedName

/**
 * Colors stay plain strings with no parsing here, and every property is declared non-null.
 */
data class TakeoverConfig(
    @field:SerializedName("isEnabled") val isEnabled: Boolean,
    @field:SerializedName("type") val type: String,
    @field:SerializedName("title") val title: String,
    @field:SerializedName("message") val message: String,
    @field:SerializedName("actionButtonText") val actionButtonText: String,
    @field:SerializedName("cancelButtonText") val cancelButtonText: String,
    @field:SerializedName("actionURL") val actionURL: String,
    @field:SerializedName("backgroundColor") val backgroundColor: String,
    @field:SerializedName("textColor") val textColor: String,
    @field:SerializedName("buttonColor") val buttonColor: String,
    @field:SerializedName("dismissible") val dismissible: Boolean,
    @field:SerializedName("forceUpgrade") val forceUpgrade: Boolean
)
