package dorvaren.app.config

import com.google.gson.annotations.SerializedName as JsonName

/**
 * Server takeover configuration.
 */
data class ServerTakeoverConfig(
    @JsonName("isEnabled")
    val isEnabled: Boolean? = null,
    @JsonName("type")
    val type: String? = null,
    @JsonName("title")
    val title: String? = null,
    @JsonName("message")
    val message: String? = null,
    @JsonName("actionButtonText")
    val actionButtonText: String? = null,
    @JsonName("cancelButtonText")
    val cancelButtonText: String? = null,
    @JsonName("actionURL")
    val actionURL: String? = null,
    @JsonName("backgroundColor")
    val backgroundColor: String? = null,
    @JsonName("textColor")
    val textColor: String? = null,
    @JsonName("buttonColor")
    val buttonColor: String? = null,
    @JsonName("dismissible")
    val dismissible: Boolean? = null,
    @JsonName("forceUpgrade")
    val forceUpgrade: Boolean? = null,
)
